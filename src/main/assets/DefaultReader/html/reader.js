/*
 * The bundled reader (HTML5TO/DefaultReader/html). The page's hash says what to show:
 * #cover/package/{cp}/pub/{pub}/readerPref/{pref}[/nodownload] or #package/{cp}/pub/{pub}[/category/{c}].
 * The content package's files are in HTML5TO/{cp}/{cp}/: publication-{pub}.json lists the pages,
 * publicationpage-{id}.json holds a page's contents (objects with Title, Introduction, Text,
 * Media.Images); the covers are in HTML5TO/covers. The page talks to the app by alert(JSON) and
 * answers the app's javascript: calls on the object app.
 */
var app = (function () {
    var hash = location.hash.replace(/^#/, '').split('/');
    function param(name) {
        var i = hash.indexOf(name);
        return i >= 0 ? hash[i + 1] : null;
    }
    var cp = param('package'), pub = param('pub'), category = param('category');
    var base = '../../' + cp + '/' + cp + '/';
    var pages = [];        // the pages shown, in order
    var pageNodes = [];    // the first element of each page
    var articles = [];     // {content, node}
    var downloadButton = null;

    function send(name, value) {
        var message = {};
        message[name] = value;
        alert(JSON.stringify(message));
    }

    function el(tag, cls, text) {
        var node = document.createElement(tag);
        if (cls) node.className = cls;
        if (text) node.textContent = text;
        return node;
    }

    function button(label, name, value) {
        var b = el('button', null, label);
        b.onclick = function () { send(name, value); };
        return b;
    }

    function key(text) {
        return String(text || '').toLowerCase().replace(/[^a-z0-9]/g, '');
    }

    function load(file, done) {
        var xhr = new XMLHttpRequest();
        xhr.onreadystatechange = function () {
            if (xhr.readyState === 4) {
                var data = null;
                try { data = JSON.parse(xhr.responseText); } catch (e) { data = null; }
                done(data);
            }
        };
        xhr.open('GET', base + file, true);
        xhr.send();
    }

    // every object with a Title is an article
    function collect(node, out) {
        if (node === null || typeof node !== 'object') return;
        if (typeof node.Title === 'string') {
            out.push(node);
            return;
        }
        for (var k in node) collect(node[k], out);
    }

    function showArticle(content) {
        var div = el('div', 'article');
        div.appendChild(el('h2', null, content.Title));
        if (content.Introduction) div.appendChild(el('p', 'intro', content.Introduction));
        var images = ((content.Media && content.Media.Images) || []).map(function (image) {
            return { Id: image.Id || 0, FileName: image.FileName || '', Caption: image.Caption || '' };
        });
        images.forEach(function (image, index) {
            var img = el('img');
            img.src = base + image.FileName;
            img.onclick = function () { send('openImageViewer', { images: images, index: index }); };
            div.appendChild(img);
        });
        if (content.Text) {
            var text = el('div');
            text.innerHTML = content.Text;
            div.appendChild(text);
        }
        document.body.appendChild(div);
        articles.push({ content: content, node: div });
        return div;
    }

    function showBar(withBack) {
        var bar = el('div', 'bar');
        if (withBack) bar.appendChild(button('Back', 'goBack', true));
        bar.appendChild(button('Archive', 'openArchive', 0));
        bar.appendChild(button('Settings', 'openSettings', true));
        document.body.appendChild(bar);
    }

    function showCover() {
        showBar(false);
        var div = el('div', 'cover');
        var img = el('img');
        img.onerror = function () { img.style.display = 'none'; };
        img.src = '../../covers/cover-' + cp + '.jpg';
        div.appendChild(img);
        downloadButton = el('button', null, 'Download');
        downloadButton.onclick = function () { send('startDownload', true); };
        if (hash.indexOf('nodownload') >= 0) downloadButton.style.display = 'none';
        div.appendChild(el('br'));
        div.appendChild(downloadButton);
        document.body.appendChild(div);
    }

    function showReader() {
        showBar(true);
        load('publication-' + pub + '.json', function (publication) {
            var all = (publication && publication.PublicationPages) || [];
            pages = all.filter(function (page) { return !category || key(page.PageCategory) === key(category); });
            if (pages.length === 0) pages = all;
            var i = 0, lastCategory = null;
            (function next() {
                if (i >= pages.length) {
                    if (articles.length === 0) document.body.appendChild(el('div', 'empty', 'No articles'));
                    send('onReady', true);
                    return;
                }
                var page = pages[i++];
                load('publicationpage-' + page.PublicationPageId + '.json', function (data) {
                    var first = null;
                    if (page.PageCategory !== lastCategory) {
                        first = el('div', 'category', page.PageCategory);
                        document.body.appendChild(first);
                        lastCategory = page.PageCategory;
                    }
                    var contents = [];
                    collect(data, contents);
                    contents.forEach(function (content) {
                        var node = showArticle(content);
                        if (!first) first = node;
                    });
                    if (!first) {
                        first = el('div');
                        document.body.appendChild(first);
                    }
                    pageNodes.push(first);
                    next();
                });
            })();
        });
    }

    function currentArticle() {
        for (var i = 0; i < articles.length; i++) {
            var rect = articles[i].node.getBoundingClientRect();
            if (rect.bottom > 0) return articles[i].content;
        }
        return null;
    }

    if (hash[0] === 'cover') showCover(); else showReader();

    return {
        platform: {
            downloadButton: function (show) {
                if (downloadButton) downloadButton.style.display = show ? '' : 'none';
            },
            setReaderPreference: function (preference) {},
            setSupplementsNotOpenedValue: function (number, show) {}
        },
        state: {
            set: function (name, value) {
                if (name === 'currentPage' && pageNodes[value]) pageNodes[value].scrollIntoView();
            }
        },
        pages: {
            // by PublicationPageId, else by PageNumber; -1 when not shown
            getIndexOfPage: function (page) {
                for (var i = 0; i < pages.length; i++) if (pages[i].PublicationPageId == page) return i;
                for (var j = 0; j < pages.length; j++) if (pages[j].PageNumber == page) return j;
                return -1;
            }
        },
        getSharingInfoForCurrentArticle: function () {
            var content = currentArticle();
            if (content) {
                send('shareArticle', {
                    title: content.Title,
                    introduction: content.Introduction || '',
                    contentId: String(content.ContentId || ''),
                    externalContentReference: content.ExternalContentReference || '',
                    url: /^https?:/.test(content.ExternalContentReference || '') ? content.ExternalContentReference : ''
                });
            }
        }
    };
})();
