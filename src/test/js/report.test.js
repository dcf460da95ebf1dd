// Runs the report page's scripts on the report that AggregateApiWatchdogReportsTaskTest writes,
// so `mvn test` goes first.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

test('the report page filters, switches to the directory tree and links to the IDE', () => {
    const html = fs.readFileSync('target/aggregate-test/build/report.html', 'utf8');
    const { window } = new JSDOM(html, { runScripts: 'dangerously' });
    const document = window.document;
    const shown = () => Array.from(document.querySelectorAll('.diagnostic-groups .finding'))
        .filter((it) => !it.hidden).map((it) => it.dataset.path);
    const summary = document.getElementById('filter-summary');
    assert.strictEqual(document.querySelector('.report-controls').hidden, false);
    // The range spans several highlighted tokens, so it is marked in pieces.
    const marked = Array.from(document.querySelectorAll('.diagnostic-groups mark.range.error')).map((it) => it.textContent).join('');
    assert.strictEqual(marked, 'var count = 0');

    const filter = document.getElementById('diagnostic-filter');
    filter.value = 'MUTABLE_PUBLIC_PROPERTY';
    filter.dispatchEvent(new window.Event('change'));
    assert.deepStrictEqual(shown(), ['libs/core/src/main/kotlin/Api.kt']);
    assert.strictEqual(summary.textContent, 'Showing 1 of 3 findings');
    assert.strictEqual(document.querySelector('[aria-labelledby="applied"] .filter-empty').hidden, false);

    document.getElementById('reset-filter').click();
    assert.strictEqual(shown().length, 3);
    assert.strictEqual(summary.textContent, '');

    const view = document.getElementById('view-mode');
    view.value = 'directory';
    view.dispatchEvent(new window.Event('change'));
    const tree = document.querySelector('.directory-tree');
    assert.strictEqual(tree.hidden, false);
    assert.strictEqual(tree.querySelector('.tree-node > details > summary').textContent, 'app');
    assert.strictEqual(tree.querySelectorAll('.finding').length, 2);

    assert.strictEqual(
        document.querySelector('a.open-in-ide').href,
        'jetbrains://idea/navigate/reference?project=aggregate-test&path=libs%2Fcore%2Fsrc%2Fmain%2Fkotlin%2FApi.kt%3A7%3A5',
    );
});
