/*
 * Page script of the reader format: everything of scriptstd.js, plus verse selection by tapping
 * the verse text and a long press on a verse label, reported through ScriptControl.clickJSEvent.
 */
(function () {
    var pressTimer = null;

    function verseDivOf(node) {
        while (node && node.tagName !== 'DIV') node = node.parentNode;
        return node && node.querySelector('a[id^="verse"]') ? node : null;
    }

    document.addEventListener('click', function (e) {
        if (e.target.tagName === 'A') return;
        var div = verseDivOf(e.target);
        if (div && window.toggleVerse) window.toggleVerse(div);
    });

    document.addEventListener('touchstart', function (e) {
        var a = e.target.closest ? e.target.closest('a[href^="lbb://"]') : null;
        if (!a) return;
        pressTimer = setTimeout(function () {
            pressTimer = null;
            if (window.ScriptControl) ScriptControl.clickJSEvent(a.getAttribute('href'));
        }, 600);
    });

    ['touchend', 'touchmove', 'touchcancel'].forEach(function (name) {
        document.addEventListener(name, function () {
            if (pressTimer) { clearTimeout(pressTimer); pressTimer = null; }
        });
    });
})();
