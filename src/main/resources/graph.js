// What the graph pages share (lollipop-graph, word-cloud, collocation-graph, text-graph; each loads this first with
// <script src="graph.js"></script>). The chart pages draw into <svg id="chart"><g id="view">, show tooltips in
// <div id="tooltip"> and call panAndZoom(); text-graph.html has its own svg, view and panning and uses only toArray and
// disableAutoZoom. The functions below that zoom call the page's chart.autoZoom.
var MARGIN = 20;
var svg = document.getElementById("chart");
var view = document.getElementById("view");
var tooltip = document.getElementById("tooltip");
var transform = { x: 0, y: 0, k: 1 };

function toArray(arrayLike) {
    var result = [];
    if (arrayLike) {
        for (var i = 0; i < arrayLike.length; i++) result.push(arrayLike[i]);
    }
    return result;
}

// A function mapping a column's values onto [0, 1], following its scale properties.
function makeScale(values, scaleProperties) {
    var isLog = scaleProperties && scaleProperties.isLogarithmic;
    var isFlipped = scaleProperties && scaleProperties.isFlipped;
    var f = function (v) { return isLog ? Math.log(Math.max(v, 1e-9)) : v; };
    var min = Infinity, max = -Infinity;
    values.forEach(function (v) { var fv = f(v); if (fv < min) min = fv; if (fv > max) max = fv; });
    return function (v) {
        var t = max > min ? (f(v) - min) / (max - min) : 0.5;
        return isFlipped ? 1 - t : t;
    };
}

function shadeColor(t, isSelected) {
    var lightness = Math.round(75 - 45 * t);
    return isSelected ? "hsl(15, 85%, " + lightness + "%)" : "hsl(210, 70%, " + lightness + "%)";
}

function svgElement(name, attributes) {
    var element = document.createElementNS("http://www.w3.org/2000/svg", name);
    for (var key in attributes) element.setAttribute(key, attributes[key]);
    return element;
}

function showTooltip(text, event) {
    tooltip.textContent = text;
    tooltip.style.display = "block";
    tooltip.style.left = Math.min(event.clientX + 12, window.innerWidth - tooltip.offsetWidth - 2) + "px";
    tooltip.style.top = Math.min(event.clientY + 12, window.innerHeight - tooltip.offsetHeight - 2) + "px";
}

function hideTooltip() {
    tooltip.style.display = "none";
}

function applyTransform() {
    view.setAttribute("transform", "translate(" + transform.x + "," + transform.y + ") scale(" + transform.k + ")");
}

function disableAutoZoom() {
    if (window.autoZoomEnabled && window.autoZoomEnabled.get()) window.autoZoomEnabled.set(false);
}

// Fits the drawing into the chart, with a margin around it.
function zoomToContent() {
    var box;
    try { box = view.getBBox(); } catch (e) { return; }
    var width = svg.clientWidth || window.innerWidth, height = svg.clientHeight || window.innerHeight;
    if (!box || box.width === 0 || box.height === 0 || width === 0 || height === 0) return;
    transform.k = Math.min((width - 2 * MARGIN) / box.width, (height - 2 * MARGIN) / box.height);
    transform.x = MARGIN - box.x * transform.k + (width - 2 * MARGIN - box.width * transform.k) / 2;
    transform.y = MARGIN - box.y * transform.k + (height - 2 * MARGIN - box.height * transform.k) / 2;
    applyTransform();
}

// A copy of the chart with its current size, for saving as an SVG file (Java adds the namespaces).
function svgCopy() {
    var copy = svg.cloneNode(true);
    copy.setAttribute("width", svg.clientWidth);
    copy.setAttribute("height", svg.clientHeight);
    return copy;
}

// Panning with the mouse and zooming with the wheel turn the automatic zoom off.
function panAndZoom() {
    var dragStart = null;
    svg.addEventListener("mousedown", function (event) {
        dragStart = { x: event.clientX - transform.x, y: event.clientY - transform.y };
    });
    window.addEventListener("mousemove", function (event) {
        if (dragStart && event.buttons) {
            transform.x = event.clientX - dragStart.x;
            transform.y = event.clientY - dragStart.y;
            applyTransform();
            disableAutoZoom();
        }
    });
    window.addEventListener("mouseup", function () { dragStart = null; });
    svg.addEventListener("wheel", function (event) {
        event.preventDefault();
        var factor = event.deltaY < 0 ? 1.1 : 1 / 1.1;
        transform.x = event.clientX - (event.clientX - transform.x) * factor;
        transform.y = event.clientY - (event.clientY - transform.y) * factor;
        transform.k *= factor;
        applyTransform();
        disableAutoZoom();
    });
}

// The text and sunburst graphs move by their SVG's viewBox instead, through their own view {x, y, width, height}
// and setView(x, y, width, height): dragging pans, the wheel zooms about the centre.
function viewBoxPanAndZoom() {
    var dragStart = null;
    svg.addEventListener("mousedown", function (event) {
        dragStart = {clientX: event.clientX, clientY: event.clientY, view: view};
    });
    window.addEventListener("mousemove", function (event) {
        if (dragStart != null) {
            var scale = view.width / svg.clientWidth;
            if (event.clientX !== dragStart.clientX || event.clientY !== dragStart.clientY) {
                disableAutoZoom();
                setView(dragStart.view.x - (event.clientX - dragStart.clientX) * scale, dragStart.view.y - (event.clientY - dragStart.clientY) * scale, view.width, view.height);
            }
        }
    });
    window.addEventListener("mouseup", function () { dragStart = null; });
    svg.addEventListener("wheel", function (event) {
        event.preventDefault();
        disableAutoZoom();
        var factor = event.deltaY > 0 ? 1.2 : 1 / 1.2;
        var centerX = view.x + view.width / 2, centerY = view.y + view.height / 2;
        setView(centerX - view.width * factor / 2, centerY - view.height * factor / 2, view.width * factor, view.height * factor);
    });
}

// The graph as a stand-alone SVG string, with the style rules that the page's style sheet gives it.
function svgStringWithStyle(styleText) {
    var copy = svg.cloneNode(true);
    copy.removeAttribute("id");
    copy.setAttribute("width", "1000");
    copy.setAttribute("height", "1000");
    var style = document.createElementNS(SVG_NS, "style");
    style.textContent = styleText;
    copy.insertBefore(style, copy.firstChild);
    return new XMLSerializer().serializeToString(copy).replace(' xmlns="' + SVG_NS + '"', "");
}
