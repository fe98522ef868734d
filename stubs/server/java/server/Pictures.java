/*
 * Part of the replacement for the publishing server, for runs and tests (stubs/server): draws the
 * placeholder PNGs it serves at the requested size: a replica page (its articles as boxes at their
 * zones), or one solid colour with a label for article pictures, teasers and adverts.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Pictures {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A colour of its own for every id. */
    static Color colour(int id, float saturation, float brightness) {
        return Color.getHSBColor((id * 0.618034f) % 1f, saturation, brightness);
    }

    /** One solid colour with a label in the middle. */
    static byte[] plain(int w, int h, int id, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, colour(id, 0.45f, 0.8f));
        g.setColor(Color.WHITE);
        label(g, label, w / 20, h / 2, Math.max(8, Math.min(h / 8, w / 22)), w - w / 10);
        return png(img);
    }

    /** A replica page: a header band, then each article as a white box at its zone with its title and picture. */
    static byte[] page(int w, int h, ServerData.Page page) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img, colour(page.id, 0.1f, 0.97f));
        double sx = w / (double) ServerData.PAGE_W, sy = h / (double) ServerData.PAGE_H;
        g.setColor(new Color(0x1d4e89));
        g.fillRect(0, 0, w, (int) (80 * sy));
        g.setColor(Color.WHITE);
        label(g, page.pub.name + "  ·  " + page.category + "  ·  " + page.number, (int) (32 * sx), (int) (52 * sy), (int) (30 * sy), w);
        g.setStroke(new BasicStroke((float) Math.max(1, 2 * sx)));
        for (ServerData.Article a : page.articles) {
            int x = (int) (a.zone[0] * sx), y = (int) (a.zone[1] * sy), aw = (int) (a.zone[2] * sx), ah = (int) (a.zone[3] * sy);
            g.setColor(Color.WHITE);
            g.fillRect(x, y, aw, ah);
            g.setColor(Color.GRAY);
            g.drawRect(x, y, aw, ah);
            g.setColor(Color.BLACK);
            label(g, a.title, x + (int) (12 * sx), y + (int) (34 * sy), (int) (24 * sy), aw - (int) (24 * sx));
            int[] b = a.imageBox();
            g.setColor(Color.LIGHT_GRAY);
            for (int ly = b[1]; ly < b[1] + b[3]; ly += 28) {
                g.fillRect(x + (int) (12 * sx), (int) (ly * sy), (int) ((b[0] - a.zone[0] - 24) * sx), (int) (10 * sy) + 1);
            }
            if (!a.images.isEmpty()) {
                g.setColor(colour(a.images.get(0).id, 0.45f, 0.8f));
                g.fillRect((int) (b[0] * sx), (int) (b[1] * sy), (int) (b[2] * sx), (int) (b[3] * sy));
            }
        }
        return png(img);
    }

    private static Graphics2D start(BufferedImage img, Color background) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    /** Draws text cut to the width; on a machine without fonts the picture just keeps its colours. */
    private static void label(Graphics2D g, String text, int x, int y, int size, int width) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, size)));
            String s = text;
            while (s.length() > 1 && g.getFontMetrics().stringWidth(s) > width) s = s.substring(0, s.length() - 1);
            g.drawString(s, x, y);
        } catch (Throwable noFonts) {
            // the colours alone still tell the pictures apart
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
