/*
 * Part of the replacement for the publishing server, for runs and tests (stubs/server): the XML
 * answers about a replica publication, built from its pages and articles. Element names carry no
 * prefix and numbers no padding, as the app's XmlDom reading needs. Ids derived from the article's
 * ContentId: page zone = +100000, text item = +10000, image item = +20000, extras = +30000, +31000..., enrichment = +120000.
 */
package server;

final class Xml {

    static void el(StringBuilder x, String name, Object value) {
        String s = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        x.append('<').append(name).append('>').append(s).append("</").append(name).append('>');
    }

    private static void box(StringBuilder x, int[] b) {
        el(x, "StartX", b[0]);
        el(x, "StartY", b[1]);
        el(x, "Width", b[2]);
        el(x, "Height", b[3]);
    }

    /** GetPublicationPages: every page with number, label, left/right and category. */
    static StringBuilder pages(ServerData.Pub p) {
        StringBuilder x = new StringBuilder("<ArrayOfpage>");
        for (ServerData.Page pg : p.pages) {
            x.append("<page>");
            el(x, "PublicationPageID", pg.id);
            el(x, "PageNumber", pg.number);
            el(x, "PageLabel", pg.number);
            el(x, "PagePositionType", pg.position());
            el(x, "PageCategory", pg.category);
            x.append("</page>");
        }
        return x.append("</ArrayOfpage>");
    }

    /** GetPublicationPageContent: each article's zone on its page. */
    static StringBuilder zones(ServerData.Pub p) {
        StringBuilder x = new StringBuilder("<ArrayOfpublicationpage>");
        for (ServerData.Page pg : p.pages) {
            for (ServerData.Article a : pg.articles) {
                x.append("<publicationpage>");
                el(x, "PublicationPageContentID", a.contentId + 100000);
                el(x, "PublicationPageID", pg.id);
                el(x, "ContentID", a.contentId);
                box(x, a.zone);
                x.append("</publicationpage>");
            }
        }
        return x.append("</ArrayOfpublicationpage>");
    }

    /** GetPublicationContentItems: each article with its text item and its picture item. */
    static StringBuilder contents(ServerData.Pub p) {
        StringBuilder x = new StringBuilder("<ArrayOfcontent>");
        for (ServerData.Page pg : p.pages) {
            for (ServerData.Article a : pg.articles) {
                x.append("<content>");
                el(x, "ContentID", a.contentId);
                el(x, "Category", a.category);
                x.append("<ContentItems><ContentItem ContentType=\"text/xml\">");
                el(x, "ContentItemID", a.textId());
                el(x, "ContentItemUrl", "");
                el(x, "Title", a.title);
                el(x, "ShortText", a.intro);
                // the app joins SubTitle and Introduction, so an empty SubTitle is left out
                if (a.subTitle != null && !a.subTitle.isEmpty()) el(x, "SubTitle", a.subTitle);
                el(x, "Introduction", a.intro);
                el(x, "HtmlText", a.text);
                el(x, "Author", a.author);
                x.append("</ContentItem>");
                for (ServerData.Img i : a.images) {
                    x.append("<ContentItem ContentType=\"image/jpeg\">");
                    el(x, "ContentItemID", i.id);
                    el(x, "ContentItemUrl", "{base}image/0/0/" + i.id);
                    el(x, "Title", i.caption);
                    el(x, "ShortText", "");
                    el(x, "HtmlText", i.caption);
                    el(x, "Author", a.author);
                    x.append("</ContentItem>");
                }
                int n = 0;
                for (java.util.Map.Entry<String, String> e : a.extras.entrySet()) {
                    x.append("<ContentItem ContentType=\"").append(e.getKey()).append("\">");
                    el(x, "ContentItemID", a.contentId + 30000 + 1000 * n++);
                    el(x, "ContentItemUrl", e.getValue());
                    x.append("</ContentItem>");
                }
                x.append("</ContentItems></content>");
            }
        }
        return x.append("</ArrayOfcontent>");
    }

    /** GetPublicationPageContentItem: each article's extras as one enrichment at its picture's place on the page. */
    static StringBuilder enrichments(ServerData.Pub p) {
        StringBuilder x = new StringBuilder("<ArrayOfpublicationpage>");
        for (ServerData.Page pg : p.pages) {
            for (ServerData.Article a : pg.articles) {
                if (a.extras.isEmpty()) continue;
                x.append("<publicationpage>");
                el(x, "PublicationPageContentItemID", a.contentId + 120000);
                el(x, "PublicationPageID", pg.id);
                el(x, "ContentID", a.contentId);
                box(x, a.imageBox());
                x.append("<RelatedContents>");
                for (int n = 0; n < a.extras.size(); n++) {
                    x.append("<RelatedContent>");
                    el(x, "RelatedContentItemId", a.contentId + 30000 + 1000 * n);
                    x.append("</RelatedContent>");
                }
                x.append("</RelatedContents></publicationpage>");
            }
        }
        return x.append("</ArrayOfpublicationpage>");
    }
}
