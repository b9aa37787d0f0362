/*
 * SynoEditor: the page side of the note WebViews. readonly.html (viewer, history preview) and
 * editor.html (note editor) both load this script; the body's data-mode tells them apart.
 *
 * Android calls these functions through evaluateJavascript("javascript:SynoEditor.fn('a','b')"),
 * always with string arguments, and reads their return values as JSON. The page calls back
 * through the injected object SYNOHandler: updateCommandState(json), updateImageStatus(json),
 * tapImage(json), tapPainting(json).
 *
 * A tapped image is reported as {src, ref}, src being the file: URL it is shown from.
 *
 * Images that belong to the note carry a "ref" attribute that ties them to an attachment row;
 * paintings also have the class "painting". The page shows them from local paths (or URLs) handed
 * in by updateImage/insertImage, but the HTML it gives back keeps the note's own src (or none for
 * images added here), never a device path.
 */
var SynoEditor = (function () {
    'use strict';

    var READONLY = document.body.getAttribute('data-mode') === 'readonly';
    var NO_IMG = 'images/noimg_transparent.gif';
    var FONT_CLASSES = [
        'syno-fontsize-xx-small', 'syno-fontsize-x-small', 'syno-fontsize-small',
        'syno-fontsize-normal', 'syno-fontsize-large', 'syno-fontsize-x-large',
        'syno-fontsize-xx-large'
    ];
    var TOGGLES = ['bold', 'italic', 'underline', 'strikethrough', 'subscript', 'superscript',
        'insertorderedlist', 'insertunorderedlist',
        'justifyleft', 'justifycenter', 'justifyright', 'justifyfull'];
    var BRIEF_LENGTH = 200;

    var titleEl = document.getElementById('title');
    var contentEl = document.getElementById('content');

    var defaultFontClass = 'syno-fontsize-x-small';
    var origSrc = {};      // ref -> src the note content had (null: none)
    var localSrc = {};     // ref -> path or URL the image is shown from
    var originalTitle = '';
    var originalContent = '';
    var savedRange = null;
    var hits = [];
    var hitPosition = 0;
    var stateTimer = null;

    // ---- helpers -------------------------------------------------------------------------

    function callHandler(name, arg) {
        var h = window.SYNOHandler;
        if (!h) {
            return;
        }
        try {
            h[name](arg);
        } catch (e) {
            // the history preview's handler only knows updateImageStatus
        }
    }

    function each(list, fn) {
        for (var i = 0; i < list.length; i++) {
            fn(list[i], i);
        }
    }

    function refImages(root) {
        return (root || contentEl).querySelectorAll('img[ref]');
    }

    function imagesByRef(ref) {
        var found = [];
        each(refImages(), function (img) {
            if (img.getAttribute('ref') === ref) {
                found.push(img);
            }
        });
        return found;
    }

    /** A device path becomes a file: URL with every segment escaped; anything else is kept. */
    function toUrl(src, fresh) {
        var url = src;
        if (src && src.charAt(0) === '/') {
            url = 'file://' + src.split('/').map(encodeURIComponent).join('/');
            if (fresh) {
                url += '?t=' + Date.now();
            }
        }
        return url;
    }

    function getTitle() {
        return READONLY ? titleEl.textContent : titleEl.value;
    }

    function unwrap(el) {
        var parent = el.parentNode;
        while (el.firstChild) {
            parent.insertBefore(el.firstChild, el);
        }
        parent.removeChild(el);
        parent.normalize();
    }

    function stripZeroWidth(root) {
        var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
        var node;
        while ((node = walker.nextNode())) {
            if (node.nodeValue.indexOf('\u200B') >= 0) {
                node.nodeValue = node.nodeValue.replace(/\u200B/g, '');
            }
        }
    }

    /** The note content as it is to be stored: no search marks, the note's own image sources. */
    function cleanClone() {
        var clone = contentEl.cloneNode(true);
        each(clone.querySelectorAll('span.search-hit'), unwrap);
        each(refImages(clone), function (img) {
            var ref = img.getAttribute('ref');
            var src = origSrc.hasOwnProperty(ref) ? origSrc[ref] : null;
            if (src) {
                img.setAttribute('src', src);
            } else {
                img.removeAttribute('src');
            }
        });
        stripZeroWidth(clone);
        return clone;
    }

    function serialize() {
        return cleanClone().innerHTML;
    }

    function textOf(clone) {
        // innerText needs a rendered element to keep line breaks
        var holder = document.createElement('div');
        holder.style.position = 'absolute';
        holder.style.left = '-10000px';
        holder.style.width = '1000px';
        holder.appendChild(clone);
        document.body.appendChild(holder);
        var text = clone.innerText || clone.textContent || '';
        document.body.removeChild(holder);
        return text;
    }

    function htmlVo(content) {
        var clone = cleanClone();
        var text = textOf(clone);
        var lines = text.split(/\n/);
        var firstLine = '';
        for (var i = 0; i < lines.length; i++) {
            if (lines[i].trim()) {
                firstLine = lines[i].trim();
                break;
            }
        }
        var images = [];
        each(refImages(), function (img) {
            var ref = img.getAttribute('ref');
            images.push({
                src: localSrc[ref] || origSrc[ref] || '',
                ref: ref
            });
        });
        return {
            title: getTitle(),
            content: content,
            brief: text.replace(/\s+/g, ' ').trim().substring(0, BRIEF_LENGTH),
            firstLine: firstLine,
            images: images
        };
    }

    function rememberOriginal() {
        originalTitle = getTitle();
        originalContent = serialize();
    }

    function ancestor(node, test) {
        while (node && node !== contentEl && node !== document.body) {
            if (node.nodeType === 1 && test(node)) {
                return node;
            }
            node = node.parentNode;
        }
        return null;
    }

    function rangeInContent() {
        var sel = window.getSelection();
        if (sel.rangeCount > 0 && contentEl.contains(sel.getRangeAt(0).commonAncestorContainer)) {
            return sel.getRangeAt(0);
        }
        return null;
    }

    /** Makes sure the caret is inside the content: the saved selection, else the end. */
    function ensureRange() {
        var range = rangeInContent();
        if (range) {
            return range;
        }
        contentEl.focus();
        var sel = window.getSelection();
        if (savedRange && contentEl.contains(savedRange.commonAncestorContainer)) {
            range = savedRange.cloneRange();
        } else {
            range = document.createRange();
            range.selectNodeContents(contentEl);
            range.collapse(false);
        }
        sel.removeAllRanges();
        sel.addRange(range);
        return range;
    }

    function placeCaretAfter(node) {
        var range = document.createRange();
        range.setStartAfter(node);
        range.collapse(true);
        var sel = window.getSelection();
        sel.removeAllRanges();
        sel.addRange(range);
    }

    function escapeHtml(s) {
        return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
            .replace(/"/g, '&quot;');
    }

    function toHex(color) {
        if (!color) {
            return '';
        }
        var m = /rgba?\((\d+),\s*(\d+),\s*(\d+)(?:,\s*([\d.]+))?\)/.exec(color);
        if (!m) {
            return color.toLowerCase();
        }
        if (m[4] !== undefined && parseFloat(m[4]) === 0) {
            return '';
        }
        return '#' + [m[1], m[2], m[3]].map(function (v) {
            var h = parseInt(v, 10).toString(16);
            return h.length === 1 ? '0' + h : h;
        }).join('');
    }

    // ---- command state (editor) ----------------------------------------------------------

    function queryState(cmd) {
        try {
            return document.queryCommandState(cmd) ? 'true' : 'false';
        } catch (e) {
            return 'false';
        }
    }

    function currentState() {
        var state = {};
        var range = rangeInContent();
        var node = range ? range.startContainer : contentEl;
        var el = node.nodeType === 1 ? node : node.parentNode;

        each(TOGGLES, function (cmd) {
            state[cmd] = {name: cmd, value: range ? queryState(cmd) : 'false'};
        });

        var fontEl = ancestor(el, function (e) {
            return FONT_CLASSES.some(function (c) { return e.classList.contains(c); });
        });
        var fontClass = defaultFontClass;
        if (fontEl) {
            FONT_CLASSES.forEach(function (c) {
                if (fontEl.classList.contains(c)) {
                    fontClass = c;
                }
            });
        }
        state.synofontsize = {name: 'synofontsize', value: fontClass};

        var block = '';
        try {
            block = range ? String(document.queryCommandValue('formatBlock')).toLowerCase() : '';
        } catch (e) {
            block = '';
        }
        if (!block || block === 'div') {
            block = 'p';
        }
        state.formatblock = {name: 'formatblock', value: block};

        var fore = '';
        var back = '';
        if (el && contentEl.contains(el)) {
            fore = toHex(window.getComputedStyle(el).color);
            var b = el;
            while (b && b !== contentEl && !back) {
                back = toHex(window.getComputedStyle(b).backgroundColor);
                b = b.parentNode;
            }
        }
        state.forecolor = {name: 'forecolor', value: fore};
        state.backcolor = {name: 'backcolor', value: back};

        var link = ancestor(el, function (e) { return e.tagName === 'A'; });
        state.createlink = {name: 'createlink', value: link ? (link.getAttribute('href') || '') : ''};
        state.linktext = {name: 'linktext', value: link ? link.textContent : ''};

        return {selection: window.getSelection().toString(), state: state};
    }

    function reportState() {
        if (READONLY) {
            return;
        }
        if (stateTimer) {
            clearTimeout(stateTimer);
        }
        stateTimer = setTimeout(function () {
            stateTimer = null;
            callHandler('updateCommandState', JSON.stringify(currentState()));
        }, 50);
    }

    // ---- editing (editor) ----------------------------------------------------------------

    function applyFontSize(cls) {
        var range = ensureRange();
        var sel = window.getSelection();
        var span = document.createElement('span');
        span.className = cls;
        if (range.collapsed) {
            span.appendChild(document.createTextNode('\u200B'));
            range.insertNode(span);
            range = document.createRange();
            range.setStart(span.firstChild, 1);
            range.collapse(true);
        } else {
            var frag = range.extractContents();
            each(frag.querySelectorAll('span'), function (s) {
                FONT_CLASSES.forEach(function (c) { s.classList.remove(c); });
                if (!s.className) {
                    s.removeAttribute('class');
                }
            });
            span.appendChild(frag);
            range.insertNode(span);
            range = document.createRange();
            range.selectNodeContents(span);
        }
        sel.removeAllRanges();
        sel.addRange(range);
    }

    function createLink(url, text) {
        var range = ensureRange();
        var el = range.startContainer.nodeType === 1 ? range.startContainer : range.startContainer.parentNode;
        var link = ancestor(el, function (e) { return e.tagName === 'A'; });
        if (link) {
            link.setAttribute('href', url);
            if (text) {
                link.textContent = text;
            }
            placeCaretAfter(link);
        } else {
            document.execCommand('insertHTML', false,
                '<a href="' + escapeHtml(url) + '">' + escapeHtml(text || url) + '</a>');
        }
    }

    function insertImage(src, ref, painting) {
        var range = ensureRange();
        range.deleteContents();
        var img = document.createElement('img');
        img.setAttribute('ref', ref);
        if (painting) {
            img.className = 'painting';
        }
        origSrc[ref] = null;
        localSrc[ref] = src;
        img.setAttribute('src', toUrl(src, false));
        range.insertNode(img);
        placeCaretAfter(img);
    }

    function execCommand(cmd, value, value2) {
        if (READONLY) {
            return;
        }
        ensureRange();
        switch (cmd) {
            case 'synofontsize':
                applyFontSize(value);
                break;
            case 'formatblock':
                document.execCommand('formatBlock', false, '<' + value + '>');
                break;
            case 'forecolor':
                document.execCommand('styleWithCSS', false, true);
                document.execCommand('foreColor', false, value);
                document.execCommand('styleWithCSS', false, false);
                break;
            case 'backcolor':
                document.execCommand('styleWithCSS', false, true);
                document.execCommand('hiliteColor', false, value);
                document.execCommand('styleWithCSS', false, false);
                break;
            case 'createlink':
                createLink(value, value2);
                break;
            case 'checkbox':
                document.execCommand('insertHTML', false, '<input type="checkbox">&nbsp;');
                break;
            case 'insertImage':
                insertImage(value, value2, false);
                break;
            case 'insertPainting':
                insertImage(value, value2, true);
                break;
            default:
                document.execCommand(cmd, false, value === undefined ? null : value);
                break;
        }
        reportState();
    }

    // ---- search ----------------------------------------------------------------------------

    function searchResult() {
        return {size: hits.length, position: hitPosition};
    }

    function showHit() {
        each(hits, function (h, i) {
            if (i === hitPosition) {
                h.classList.add('current');
                h.scrollIntoView({block: 'center'});
            } else {
                h.classList.remove('current');
            }
        });
    }

    function resetSearch() {
        each(contentEl.querySelectorAll('span.search-hit'), unwrap);
        hits = [];
        hitPosition = 0;
        return searchResult();
    }

    function search(text) {
        resetSearch();
        var query = String(text || '').toLowerCase();
        if (!query) {
            return searchResult();
        }
        var walker = document.createTreeWalker(contentEl, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [];
        var node;
        while ((node = walker.nextNode())) {
            nodes.push(node);
        }
        nodes.forEach(function (n) {
            var current = n;
            var idx;
            while (current && (idx = current.nodeValue.toLowerCase().indexOf(query)) >= 0) {
                var match = current.splitText(idx);
                var rest = match.splitText(query.length);
                var span = document.createElement('span');
                span.className = 'search-hit';
                match.parentNode.insertBefore(span, match);
                span.appendChild(match);
                hits.push(span);
                current = rest;
            }
        });
        if (hits.length > 0) {
            showHit();
        }
        return searchResult();
    }

    // ---- events ----------------------------------------------------------------------------

    contentEl.addEventListener('change', function (e) {
        var t = e.target;
        if (t.tagName === 'INPUT' && t.type === 'checkbox') {
            if (t.checked) {
                t.setAttribute('checked', 'checked');
            } else {
                t.removeAttribute('checked');
            }
        }
    });

    contentEl.addEventListener('click', function (e) {
        var t = e.target;
        if (t.tagName === 'IMG' && t.hasAttribute('ref')) {
            var ref = t.getAttribute('ref');
            var src = localSrc[ref] ? toUrl(localSrc[ref], false) : (origSrc[ref] || '');
            var data = JSON.stringify({src: src, ref: ref});
            callHandler(t.classList.contains('painting') ? 'tapPainting' : 'tapImage', data);
        }
    });

    if (!READONLY) {
        document.addEventListener('selectionchange', reportState);
        contentEl.addEventListener('keyup', reportState);
        contentEl.addEventListener('input', reportState);
        document.addEventListener('keydown', function (e) {
            // the editor's WebView sends a single backspace as F12
            if (e.keyCode === 123) {
                e.preventDefault();
                document.execCommand('delete', false, null);
            }
        });
        titleEl.addEventListener('keydown', function (e) {
            if (e.keyCode === 13) {
                e.preventDefault();
                contentEl.focus();
            }
        });
    }

    // ---- API -----------------------------------------------------------------------------

    return {
        setTitle: function (title) {
            if (READONLY) {
                titleEl.textContent = title || '';
            } else {
                titleEl.value = title || '';
            }
            originalTitle = getTitle();
        },

        setDefaultFontSize: function (cls) {
            FONT_CLASSES.forEach(function (c) { contentEl.classList.remove(c); });
            if (cls) {
                defaultFontClass = cls;
                contentEl.classList.add(cls);
            }
        },

        setHTML: function (html, fontClass, dir) {
            hits = [];
            hitPosition = 0;
            origSrc = {};
            localSrc = {};
            contentEl.innerHTML = html || '';
            document.body.setAttribute('dir', dir === 'rtl' ? 'rtl' : 'ltr');
            this.setDefaultFontSize(fontClass);
            var refs = [];
            each(refImages(), function (img) {
                var ref = img.getAttribute('ref');
                origSrc[ref] = img.hasAttribute('src') ? img.getAttribute('src') : null;
                img.setAttribute('src', NO_IMG);
                if (refs.indexOf(ref) < 0) {
                    refs.push(ref);
                }
            });
            rememberOriginal();
            callHandler('updateImageStatus', JSON.stringify(refs));
            return htmlVo(originalContent);
        },

        getHTML: function () {
            return htmlVo(serialize());
        },

        /** The note as getHTML, or null when neither title nor content changed since last asked. */
        getModifiedHTML: function () {
            var content = serialize();
            var title = getTitle();
            if (content === originalContent && title === originalTitle) {
                return null;
            }
            originalContent = content;
            originalTitle = title;
            return htmlVo(content);
        },

        getMailText: function () {
            return textOf(cleanClone());
        },

        getMailHTML: function () {
            return serialize();
        },

        getSelection: function () {
            return window.getSelection().toString();
        },

        saveSelection: function () {
            var range = rangeInContent();
            if (range) {
                savedRange = range.cloneRange();
            }
        },

        restoreSelection: function () {
            contentEl.focus();
            if (savedRange && contentEl.contains(savedRange.commonAncestorContainer)) {
                var sel = window.getSelection();
                sel.removeAllRanges();
                sel.addRange(savedRange.cloneRange());
            }
        },

        execCommand: execCommand,

        updateImage: function (ref, src) {
            var fresh = localSrc[ref] === src;
            localSrc[ref] = src;
            each(imagesByRef(ref), function (img) {
                img.setAttribute('src', toUrl(src, fresh));
            });
        },

        reloadImages: function () {
            each(refImages(), function (img) {
                var ref = img.getAttribute('ref');
                if (localSrc[ref]) {
                    img.setAttribute('src', toUrl(localSrc[ref], true));
                }
            });
        },

        removeImage: function (ref) {
            each(imagesByRef(ref), function (img) {
                img.parentNode.removeChild(img);
            });
            delete localSrc[ref];
            reportState();
        },

        focusRef: function (ref) {
            var found = imagesByRef(ref);
            if (found.length > 0) {
                found[0].scrollIntoView({block: 'center'});
                if (!READONLY) {
                    contentEl.focus();
                    placeCaretAfter(found[0]);
                }
            }
        },

        triggerEvent: function (name) {
            if (name) {
                contentEl.dispatchEvent(new Event(name, {bubbles: true}));
            }
            reportState();
        },

        search: search,

        findNext: function () {
            if (hitPosition < hits.length - 1) {
                hitPosition++;
                showHit();
            }
            return searchResult();
        },

        findPrev: function () {
            if (hitPosition > 0) {
                hitPosition--;
                showHit();
            }
            return searchResult();
        },

        resetSearch: resetSearch,

        getScrollTop: function () {
            return window.pageYOffset || document.documentElement.scrollTop || document.body.scrollTop || 0;
        },

        scrollTo: function (pos, smooth) {
            var top = parseFloat(pos);
            if (isNaN(top)) {
                return;
            }
            window.scrollTo({top: top, left: 0, behavior: smooth === 'true' ? 'smooth' : 'auto'});
        }
    };
})();
