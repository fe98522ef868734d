// Plain reader of the publishing-server replacement's tablet-optimized editions (stubs/server, for runs and tests).
// The app opens it three ways (HtmlFragment, TWHtmlReaderFragment) and it answers only with the alert(JSON)
// messages those handle:
//   #package/{cp}/pub/{pub}[/category/{id}]  pages read from ../{cp}/publication-{pub}.json; sends categoryChanged, goBack, onReady, openImageViewer,
//     and shareArticle (the first article in sight) from its Share button or the app's app.getSharingInfoForCurrentArticle()
//   #cover/package/{cp}/pub/{pub}/readerPref/{pref}[/nodownload]  a cover with download and archive buttons
//   no fragment  asks getResources; the app calls twp.util.android.gotResources(resources, contentDir); sends pagePosition
//                and, for a tapped picture, the article's images as [{ContentItemId, ContentType, Text}]
var twp = {util: {android: {}, anim: {}}};

function send(message) { alert(JSON.stringify(message)); }

var shown = [];
var app = {platform: {downloadButton: function (show) {}}, getSharingInfoForCurrentArticle: function () {
  for (var i = 0; i < shown.length; i++) {
    var c = shown[i].c, img = c.Media.Images[0] || {};
    if (shown[i].art.getBoundingClientRect().bottom > 0) return send({shareArticle: {title: c.Title, introduction: c.Introduction,
      contentId: String(c.ContentId), url: c.ExternalContentReference || '', imageId: String(img.Id || ''), imageFilename: img.FileName || ''}});
  }
}};

function load(url, done) {
  var x = new XMLHttpRequest();
  x.onreadystatechange = function () {
    if (x.readyState == 4 && x.responseText) done(JSON.parse(x.responseText));
  };
  x.open('GET', url);
  x.send();
}

function el(parent, tag, text, cls) {
  var e = document.createElement(tag);
  if (text) e.textContent = text;
  if (cls) e.className = cls;
  parent.appendChild(e);
  return e;
}

function button(label, message) {
  el(document.getElementById('bar'), 'button', label).onclick = function () { send(message); };
}

// Shows the pages (file names in dir), only those of one category when given.
function showPages(dir, names, category) {
  var root = document.getElementById('reader');
  names.forEach(function (name, i) {
    var section = el(root, 'section', '', 'page');
    section.id = 'page' + i;
    if (typeof name != 'string') { section.innerHTML = name.bodyXHTML || ''; return; }
    load(dir + name, function (page) {
      if (category && (page.CategoryId || '').toLowerCase() != category) { section.style.display = 'none'; return; }
      el(section, 'h1', page.PageCategory);
      page.Contents.forEach(function (c) {
        var art = el(section, 'article');
        shown.push({art: art, c: c});
        el(art, 'h2', c.Title);
        var images = c.Media.Images;
        images.forEach(function (img, k) {
          var fig = el(art, 'figure');
          el(fig, 'img').src = dir + img.FileName;
          el(fig, 'figcaption', img.Caption);
          fig.onclick = function () {
            send(hash[0] == 'package' ? {openImageViewer: {images: images, index: k}} : images.map(function (m) {
              return {ContentItemId: m.Id, ContentType: 'ContentItemImage', Text: m.Caption};
            }));
          };
        });
        el(art, 'p', c.Introduction, 'intro');
        el(art, 'div').innerHTML = c.Text;
        if (c.Authors.length) el(art, 'p', c.Authors[0].Name, 'author');
      });
    });
  });
}

twp.util.android.gotResources = function (resources, dir) {
  showPages(dir, resources.content.map(function (c) { return c.page || c; }));
};

twp.util.anim.scrollToPage = function (position) {
  var section = document.getElementById('page' + position);
  if (section) section.scrollIntoView();
};

var shownPosition = 0;
window.onscroll = function () {
  var sections = document.querySelectorAll('.page');
  for (var i = 0; i < sections.length; i++) {
    if (sections[i].getBoundingClientRect().bottom > 0) {
      if (i != shownPosition) { shownPosition = i; send({pagePosition: i}); }
      return;
    }
  }
};

var hash = location.hash.substring(1).split('/');
if (hash[0] == 'package') {
  var dir = '../' + hash[1] + '/', category = hash[5] ? hash[5].toLowerCase() : null;
  button('Back', {goBack: true});
  el(document.getElementById('bar'), 'button', 'Share').onclick = app.getSharingInfoForCurrentArticle;
  if (category) send({categoryChanged: category});
  load(dir + 'publication-' + hash[3] + '.json', function (pub) {
    var pages = pub.PublicationPages.filter(function (p) { return p.PageCategory != 'Ad'; });
    pages.sort(function (a, b) { return a.PageNumber - b.PageNumber; });
    showPages(dir, pages.map(function (p) { return 'publicationpage-' + p.PublicationPageId + '.json'; }), category);
    send({onReady: true});
  });
} else if (hash[0] == 'cover') {
  el(document.getElementById('reader'), 'h1', 'Today News', 'page');
  if (hash.indexOf('nodownload') < 0) button('Download', {startDownload: true});
  button('Archive', {openArchive: 0});
} else {
  send({getResources: true});
}
