/*
 * Part of the replacement for the publishing server, for runs and tests (stubs/server): reads the
 * made-up data files under stubs/server/data (issues, tablet-optimized editions, accounts, app
 * settings, adverts) into lookups by id. Dates are relative to today, so the issues never go stale.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ServerData {

    /** Replica zones are given on a page of this size; previews scale them to the requested size. */
    static final int PAGE_W = 768, PAGE_H = 1024;

    static final class Issue {
        int id;
        String token, name, price, product;
        Date date;
        final List<Pub> pubs = new ArrayList<Pub>();

        boolean free() {
            return price == null || price.equals("0");
        }

        Pub pub(String format) {
            for (Pub p : pubs) if (p.format.equals(format)) return p;
            return null;
        }

        /** The cover: first page of the replica, else of the tablet-optimized edition. */
        Page cover() {
            Pub p = pub("Replica") != null ? pub("Replica") : pubs.get(0);
            return p.pages.get(0);
        }
    }

    static final class Pub {
        int id, position;
        Issue issue;
        String name, type, format;
        boolean optional;
        File folder;
        final List<Page> pages = new ArrayList<Page>();
    }

    static final class Page {
        int id, number;
        Pub pub;
        String category, categoryId;
        final List<Article> articles = new ArrayList<Article>();

        String position() {
            return number % 2 == 1 ? "right" : "left";
        }
    }

    static final class Article {
        int contentId;
        Page page;
        String category, title, subTitle, intro, text, author;
        int[] zone;
        final List<Img> images = new ArrayList<Img>();
        /** Enrichments: content type (video/url, image/url, ad/url) to URL, items contentId + 30000, + 31000, ... */
        final Map<String, String> extras = new LinkedHashMap<String, String>();

        int textId() {
            return contentId + 10000;
        }

        /** Where the article's picture sits inside its zone (right half, under the title). */
        int[] imageBox() {
            return new int[]{zone[0] + zone[2] / 2, zone[1] + 48, zone[2] / 2 - 12, zone[3] - 60};
        }
    }

    static final class Img {
        int id;
        String caption;
        Article article;
    }

    final File dir;
    final JsonObject app, adverts;
    final JsonArray accounts;
    final List<Issue> issues = new ArrayList<Issue>();
    /** Download tokens in the order of the issues file. */
    final List<String> tokens = new ArrayList<String>();
    final Map<Integer, Issue> issueById = new HashMap<Integer, Issue>();
    final Map<Integer, Pub> pubById = new HashMap<Integer, Pub>();
    final Map<Integer, Page> pageById = new HashMap<Integer, Page>();
    final Map<Integer, Img> imgById = new HashMap<Integer, Img>();
    final Map<Integer, Article> articleById = new HashMap<Integer, Article>();

    ServerData(File dir) throws IOException {
        this.dir = dir;
        app = read(new File(dir, "app.json"));
        adverts = read(new File(dir, "adverts.json"));
        accounts = read(new File(dir, "accounts.json")).getAsJsonArray("Accounts");
        for (JsonElement e : read(new File(dir, "issues.json")).getAsJsonArray("Issues")) {
            issue(e.getAsJsonObject());
        }
        // newest first, as the issue lists give them
        Collections.sort(issues, new Comparator<Issue>() {
            public int compare(Issue a, Issue b) {
                return b.date.compareTo(a.date);
            }
        });
    }

    static JsonObject read(File f) throws IOException {
        Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
        try {
            return new JsonParser().parse(r).getAsJsonObject();
        } finally {
            r.close();
        }
    }

    private void issue(JsonObject o) throws IOException {
        Issue is = new Issue();
        is.id = o.get("ContentPackageId").getAsInt();
        is.token = o.get("Token").getAsString();
        is.price = o.get("Price").getAsString();
        is.product = str(app, "IssueProductPrefix") + is.id;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, o.has("Hour") ? o.get("Hour").getAsInt() : 6);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -o.get("DaysAgo").getAsInt());
        is.date = c.getTime();
        is.name = o.get("Name").getAsString();
        for (JsonElement e : o.getAsJsonArray("Publications")) {
            JsonObject po = e.getAsJsonObject();
            Pub p = new Pub();
            p.issue = is;
            p.id = po.get("PublicationId").getAsInt();
            p.name = po.get("Name").getAsString();
            p.type = po.has("Type") ? po.get("Type").getAsString() : "Main";
            p.format = po.get("Format").getAsString();
            p.optional = po.has("DownloadOptional") && po.get("DownloadOptional").getAsBoolean();
            p.position = is.pubs.size() + 1;
            if (po.has("Folder")) {
                p.folder = new File(dir, po.get("Folder").getAsString());
                toPages(p);
            } else {
                for (JsonElement pe : po.getAsJsonArray("Pages")) replicaPage(p, pe.getAsJsonObject());
            }
            is.pubs.add(p);
            pubById.put(p.id, p);
        }
        issues.add(is);
        issueById.put(is.id, is);
        if (!tokens.contains(is.token)) tokens.add(is.token);
    }

    private void replicaPage(Pub p, JsonObject o) {
        Page pg = page(p, o.get("PageId").getAsInt(), p.pages.size() + 1, str(o, "Category"));
        for (JsonElement e : o.getAsJsonArray("Articles")) {
            JsonObject ao = e.getAsJsonObject();
            Article a = article(pg, ao.get("ContentId").getAsInt(), str(ao, "Category"), str(ao, "Title"), str(ao, "Intro"), str(ao, "Text"), str(ao, "Author"));
            a.subTitle = str(ao, "SubTitle");
            JsonArray z = ao.getAsJsonArray("Zone");
            a.zone = new int[]{z.get(0).getAsInt(), z.get(1).getAsInt(), z.get(2).getAsInt(), z.get(3).getAsInt()};
            img(a, a.contentId + 20000, str(ao, "Caption"));
            JsonObject ex = ao.getAsJsonObject("Extras");
            if (ex != null) {
                for (Map.Entry<String, JsonElement> x : ex.entrySet()) a.extras.put(x.getKey(), x.getValue().getAsString());
            }
        }
    }

    /** A tablet-optimized edition: publication-{id}.json lists the pages, publicationpage-{id}.json holds each. */
    private void toPages(Pub p) throws IOException {
        JsonObject pub = read(new File(p.folder, "publication-" + p.id + ".json"));
        for (JsonElement e : pub.getAsJsonArray("PublicationPages")) {
            JsonObject po = e.getAsJsonObject();
            int id = po.get("PublicationPageId").getAsInt();
            JsonObject full = read(new File(p.folder, "publicationpage-" + id + ".json"));
            Page pg = page(p, id, po.get("PageNumber").getAsInt(), str(po, "PageCategory"));
            pg.categoryId = str(full, "CategoryId");
            JsonArray contents = full.getAsJsonArray("Contents");
            int slot = (PAGE_H - 96) / contents.size();
            for (int i = 0; i < contents.size(); i++) {
                JsonObject c = contents.get(i).getAsJsonObject();
                JsonArray authors = c.getAsJsonArray("Authors");
                String author = authors != null && authors.size() > 0 ? str(authors.get(0).getAsJsonObject(), "Name") : "";
                Article a = article(pg, c.get("ContentId").getAsInt(), pg.category, str(c, "Title"), str(c, "Introduction"), str(c, "Text"), author);
                a.zone = new int[]{32, 96 + i * slot, PAGE_W - 64, slot - 16};
                for (JsonElement ie : c.getAsJsonObject("Media").getAsJsonArray("Images")) {
                    JsonObject io = ie.getAsJsonObject();
                    img(a, io.get("Id").getAsInt(), str(io, "Caption"));
                }
            }
        }
    }

    private Page page(Pub p, int id, int number, String category) {
        Page pg = new Page();
        pg.id = id;
        pg.number = number;
        pg.pub = p;
        pg.category = category;
        p.pages.add(pg);
        pageById.put(id, pg);
        return pg;
    }

    private Article article(Page pg, int id, String category, String title, String intro, String text, String author) {
        Article a = new Article();
        a.contentId = id;
        a.page = pg;
        a.category = category;
        a.title = title;
        a.intro = intro;
        a.text = text;
        a.author = author;
        pg.articles.add(a);
        articleById.put(id, a);
        return a;
    }

    private void img(Article a, int id, String caption) {
        Img i = new Img();
        i.id = id;
        i.caption = caption;
        i.article = a;
        a.images.add(i);
        imgById.put(id, i);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The account with this e-mail address (case ignored), or null. */
    JsonObject account(String email) {
        for (JsonElement e : accounts) {
            if (str(e.getAsJsonObject(), "Email").equalsIgnoreCase(email)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The newest issues of a download token, at most max of them. */
    List<Issue> issues(String token, int max) {
        List<Issue> list = new ArrayList<Issue>();
        for (Issue is : issues) if (is.token.equals(token) && list.size() < max) list.add(is);
        return list;
    }

    /** The tablet-optimized edition of an issue, or null. */
    Pub toPub(int cp) {
        Issue is = issueById.get(cp);
        return is == null ? null : is.pub("TabletOptimized");
    }
}
