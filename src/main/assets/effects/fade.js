// Fade: the colours brighten and darken again.
var settings = [
    { paramName: "speed", title: "Speed", type: "int", defaultValue: 5, minValue: 1, maxValue: 10 },
    { paramName: "intensity", title: "Intensity", type: "int", defaultValue: 80, minValue: 0, maxValue: 100 },
    { paramName: "colors", title: "Colors", type: "colors", defaultValue: 0, options: [["0xFFFFFF"]] }
];

function setting(settings, name) {
    for (var i = 0; i < settings.length; i++) {
        if (settings[i].paramName == name) return settings[i];
    }
}

// The chosen colour list, each colour dimmed to the intensity (0..100).
function palette(settings) {
    var colors = setting(settings, "colors");
    var list = colors.options[colors.defaultValue];
    var level = setting(settings, "intensity").defaultValue / 100;
    var result = [];
    for (var i = 0; i < list.length; i++) {
        result.push(dim(parseInt(list[i], 16), level));
    }
    return result;
}

function dim(color, level) {
    return (Math.round(((color >> 16) & 255) * level) << 16) | (Math.round(((color >> 8) & 255) * level) << 8) | Math.round((color & 255) * level);
}

function createAnimation(settings) {
    var colors = palette(settings);
    var count = defaultStrip.getLedCount();
    var steps = 20;
    var animation = Animation.animationWithFrameInterval(0.2 / setting(settings, "speed").defaultValue);
    for (var f = 0; f < steps; f++) {
        var level = 1 - Math.abs(f - steps / 2) / (steps / 2);
        var frame = Frame.frameWithLedCount(count);
        for (var i = 0; i < count; i++) {
            frame.setColorForLedAtIndex(dim(colors[i % colors.length], level), i);
        }
        animation.addFrame(frame);
    }
    return animation;
}
