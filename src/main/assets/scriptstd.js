/*
 * Page script of the plain (non-reader) format and of the split pane: verse highlight and
 * bookmark stars, and the selection answer to the app through window.ScriptControl.
 */
(function () {
    var nativeSelection = window.getSelection ? window.getSelection.bind(window) : null;

    function verseDiv(id) {
        var a = document.querySelector(id);
        if (!a) return null;
        var node = a;
        while (node && node.tagName !== 'DIV') node = node.parentNode;
        return node;
    }

    function labelOf(anchor) {
        return anchor ? anchor.textContent.replace(/\s+/g, '') : '0';
    }

    window.setSelection = function (id) {
        var div = verseDiv(id);
        if (div) { div.classList.add('hlight'); div.scrollIntoView({block: 'center'}); }
    };

    window.clearSelection = function (id) {
        if (id) {
            var div = verseDiv(id);
            if (div) div.classList.remove('hlight', 'ulight');
            return;
        }
        Array.prototype.forEach.call(document.querySelectorAll('div.hlight, div.ulight'), function (d) {
            d.classList.remove('hlight', 'ulight');
        });
        if (window.ScriptControl) ScriptControl.selectionChange('0', 'undefined');
    };

    window.setBookmark = function (id) {
        var a = document.querySelector(id);
        if (a) a.classList.add('bmark');
    };

    window.clearBookmark = function (id) {
        var a = document.querySelector(id);
        if (a) a.classList.remove('bmark');
    };

    window.getSelection = function () {
        var chosen = document.querySelectorAll('div.ulight');
        var text = '';
        var label = '0';
        if (chosen.length > 0) {
            var first = chosen[0].querySelector('a[id^="verse"]');
            var last = chosen[chosen.length - 1].querySelector('a[id^="verse"]');
            label = labelOf(first);
            if (last && last !== first) label = label.split('-')[0] + '-' + labelOf(last).split('-').pop();
            Array.prototype.forEach.call(chosen, function (d) { text += d.textContent.trim() + ' '; });
        } else if (nativeSelection) {
            text = String(nativeSelection());
        }
        if (window.ScriptControl) ScriptControl.saveSelection('lbb://' + label, text.trim());
        return text;
    };

    window.toggleVerse = function (div) {
        div.classList.toggle('ulight');
        var chosen = document.querySelectorAll('div.ulight');
        var lastTag = 'undefined';
        if (chosen.length > 0) {
            var a = chosen[chosen.length - 1].querySelector('a[id^="verse"]');
            if (a) lastTag = a.outerHTML;
        }
        if (window.ScriptControl) ScriptControl.selectionChange(String(chosen.length), lastTag);
    };
})();
