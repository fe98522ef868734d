/*
 * Part of the replacement for the publishing server, for runs and tests (stubs/server): the advert
 * calls under /advertise/ (the advert URLs of the app's resources), from stubs/server/data/adverts.json.
 * Picture and tracker addresses are computed: advertise/image/{id}/{w}/{h}, advertise/track/{id}.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

final class Adverts {

    /**
     * a = path after "advertise/": splash/{tablet|phone}, banner/{device}/{top|bottom}, livenews,
     * pdf/{device}/abotype;{none|digital|paper}, to/{device}[/{user}/{yyyyMMdd}/{pages}/{abo type}],
     * image/{id}/{w}/{h}, track/{id}.
     */
    static PublishingServer.Reply reply(PublishingServer server, String[] a, String base) throws IOException {
        JsonObject ads = server.data.adverts;
        String kind = a.length > 0 ? a[0] : "";
        boolean phone = a.length > 1 && a[1].equals("phone");
        if (kind.equals("splash") && a.length == 2) {
            JsonObject s = ads.getAsJsonObject("Splash");
            int id = s.get("id").getAsInt();
            return PublishingServer.json(PublishingServer.obj("id", id, "duration", s.get("duration"), "url", s.get("url"),
                    "src", picture(base, id, phone ? 800 : 1280, phone ? 480 : 800),
                    "src_portrait", picture(base, id, phone ? 480 : 800, phone ? 800 : 1280)), base);
        }
        if (kind.equals("banner") && a.length == 3) {
            String body = ads.get("Banner").getAsString().replace("{position}", a[2])
                    .replace("{picture}", picture(base, ads.get("BannerId").getAsInt(), phone ? 320 : 728, phone ? 50 : 90));
            return PublishingServer.json(PublishingServer.obj("bodyXhtml", body), base);
        }
        if (kind.equals("livenews") && a.length == 1) {
            return PublishingServer.json(PublishingServer.obj("bodyXhtml", ads.get("LiveNews")), base);
        }
        if (kind.equals("pdf") && a.length == 3 && a[2].startsWith("abotype;")) {
            // subscribers (digital, paper) see no interstitials
            JsonArray list = new JsonArray();
            if (a[2].equals("abotype;none")) {
                for (JsonElement e : ads.getAsJsonArray("PdfInterstitials")) list.add(interstitial(e.getAsJsonObject(), base, phone));
            }
            return PublishingServer.json(list, base);
        }
        if (kind.equals("to") && (a.length == 2 || a.length == 6)) {
            // with a page count, only adverts that fit in the edition (page <= pages + 1)
            int pages = a.length == 6 ? PublishingServer.num(a[4]) : Integer.MAX_VALUE - 1;
            JsonArray list = new JsonArray();
            if (a.length == 2 || a[5].equals("none")) {
                for (JsonElement e : ads.getAsJsonArray("ToInterstitials")) {
                    JsonObject o = interstitial(e.getAsJsonObject(), base, phone);
                    if (o.get("page").getAsInt() <= pages + 1) list.add(o);
                }
            }
            return PublishingServer.json(list, base);
        }
        if (kind.equals("image") && a.length == 4) {
            int id = PublishingServer.num(a[1]);
            return new PublishingServer.Reply(200, "image/png", server.picture(PublishingServer.num(a[2]), PublishingServer.num(a[3]), 800, 600, id, name(ads, id)));
        }
        if (kind.equals("track") && a.length == 2) {
            server.advertTracked(a[1]);
            return PublishingServer.text(200, "OK");
        }
        throw new PublishingServer.Fail(404, "Not found");
    }

    private static String picture(String base, int id, int w, int h) {
        return base + "advertise/image/" + id + "/" + w + "/" + h;
    }

    /** An interstitial of the data with its computed pictures and trackers. */
    private static JsonObject interstitial(JsonObject data, String base, boolean phone) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) o.add(e.getKey(), e.getValue());
        int id = data.get("id").getAsInt();
        o.addProperty("src", picture(base, id, phone ? 800 : 1024, phone ? 480 : 768));
        o.addProperty("src_portrait", picture(base, id, phone ? 480 : 768, phone ? 800 : 1024));
        o.addProperty("tracker", base + "advertise/track/" + id);
        o.addProperty("trackingUrl", base + "advertise/track/" + id);
        return o;
    }

    private static String name(JsonObject ads, int id) {
        for (JsonElement e : ads.getAsJsonArray("PdfInterstitials")) if (e.getAsJsonObject().get("id").getAsInt() == id) return ServerData.str(e.getAsJsonObject(), "campaign_name");
        for (JsonElement e : ads.getAsJsonArray("ToInterstitials")) if (e.getAsJsonObject().get("id").getAsInt() == id) return ServerData.str(e.getAsJsonObject(), "campaign_name");
        return "Advert " + id;
    }
}
