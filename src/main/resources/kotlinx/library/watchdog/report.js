// The report page's behaviour: highlighting, filters, the directory view and "Open in IDE" links.
// Everything it reads is markup that ApiWatchdogHtmlReport writes.
(function () {
    const controls = document.querySelector('.report-controls');

    // Marks the characters [data-range-start, data-range-end) of the code text, across the
    // highlighter's token spans; the line-number rows hold no text.
    function markRange(pre) {
        const start = Number(pre.dataset.rangeStart), end = Number(pre.dataset.rangeEnd);
        const walker = document.createTreeWalker(pre.querySelector('code'), NodeFilter.SHOW_TEXT);
        const nodes = [];
        while (walker.nextNode()) {
            if (!walker.currentNode.parentElement.closest('.line-numbers-rows')) nodes.push(walker.currentNode);
        }
        let offset = 0;
        for (const node of nodes) {
            const from = Math.max(start - offset, 0), to = Math.min(end - offset, node.length);
            offset += node.length;
            if (from >= to) continue;
            const range = document.createRange();
            range.setStart(node, from);
            range.setEnd(node, to);
            const mark = document.createElement('mark');
            mark.className = 'range ' + (pre.dataset.severity || '');
            range.surroundContents(mark);
        }
    }

    for (const code of document.querySelectorAll('pre > code.language-kotlin')) {
        Prism.highlightElement(code);
        if (code.parentElement.dataset.rangeStart) markRange(code.parentElement);
    }
    if (!controls) return;
    controls.hidden = false;

    // Each section's findings nested by the folders of their paths, in path order, built once
    // from copies.
    for (const section of document.querySelectorAll('.report-section')) {
        const tree = section.querySelector('.directory-tree');
        if (!tree) continue;
        const root = document.createElement('ul');
        const findings = Array.from(section.querySelectorAll('.diagnostic-groups .finding'))
            .sort((a, b) => a.dataset.path.localeCompare(b.dataset.path));
        for (const finding of findings) {
            let list = root;
            for (const folder of finding.dataset.path.split('/')) {
                let node = Array.from(list.children).find((it) => it.dataset.folder === folder);
                if (!node) {
                    node = document.createElement('li');
                    node.className = 'tree-node';
                    node.dataset.folder = folder;
                    node.innerHTML = '<details open><summary></summary><ul></ul></details>';
                    node.querySelector('summary').textContent = folder;
                    list.appendChild(node);
                }
                list = node.querySelector('ul');
            }
            list.appendChild(finding.cloneNode(true));
        }
        tree.appendChild(root);
    }

    const viewMode = document.getElementById('view-mode');
    viewMode.addEventListener('change', () => {
        const directory = viewMode.value === 'directory';
        for (const section of document.querySelectorAll('.report-section')) {
            const groups = section.querySelector('.diagnostic-groups');
            if (!groups) continue;
            section.dataset.view = viewMode.value;
            groups.hidden = directory;
            section.querySelector('.directory-tree').hidden = !directory;
        }
    });

    const diagnosticFilter = document.getElementById('diagnostic-filter');
    const projectFilter = document.getElementById('project-filter');
    const reset = document.getElementById('reset-filter');
    const summary = document.getElementById('filter-summary');

    function applyFilters() {
        const diagnostic = diagnosticFilter.value, project = projectFilter ? projectFilter.value : '';
        for (const finding of document.querySelectorAll('.finding')) {
            finding.hidden = (diagnostic !== '' && !finding.dataset.diagnostics.split(' ').includes(diagnostic)) ||
                (project !== '' && finding.dataset.project !== project);
        }
        for (const group of document.querySelectorAll('.diagnostic-group, .tree-node')) {
            group.hidden = !group.querySelector('.finding:not([hidden])');
        }
        let shown = 0, total = 0;
        for (const section of document.querySelectorAll('.report-section')) {
            const findings = section.querySelectorAll('.diagnostic-groups .finding');
            const visible = section.querySelectorAll('.diagnostic-groups .finding:not([hidden])').length;
            const empty = section.querySelector('.filter-empty');
            if (empty) empty.hidden = visible > 0;
            shown += visible;
            total += findings.length;
        }
        const filtered = diagnostic !== '' || project !== '';
        reset.disabled = !filtered;
        summary.textContent = filtered ? `Showing ${shown} of ${total} findings` : '';
    }

    diagnosticFilter.addEventListener('change', applyFilters);
    if (projectFilter) projectFilter.addEventListener('change', applyFilters);
    reset.addEventListener('click', () => {
        diagnosticFilter.value = '';
        if (projectFilter) projectFilter.value = '';
        applyFilters();
    });

    // Toolbox tags link through jetbrains://, "idea-url" through idea://. A path that does not
    // start with '/' is relative to the build root.
    const picker = document.getElementById('ide-target');

    function updateLinks() {
        const target = controls.dataset.ideTarget || (picker ? picker.value : '');
        const root = controls.dataset.ideRoot || '';
        if (!target) return;
        for (const link of document.querySelectorAll('a.open-in-ide')) {
            const path = link.dataset.idePath, line = link.dataset.ideLine, column = link.dataset.ideColumn;
            const absolute = path.startsWith('/') ? path : `${root}/${path}`;
            if (target === 'idea-url') {
                link.href = `idea://open?file=${encodeURIComponent(absolute)}&line=${line}&column=${column}`;
            } else {
                const relative = absolute.startsWith(`${root}/`) ? absolute.slice(root.length + 1) : absolute;
                link.href = `jetbrains://${target}/navigate/reference?project=${encodeURIComponent(controls.dataset.ideProject)}` +
                    `&path=${encodeURIComponent(`${relative}:${line}:${column}`)}`;
            }
            link.hidden = false;
        }
    }

    if (picker) picker.addEventListener('change', updateLinks);
    updateLinks();
})();
