// Chase: blocks of five lit LEDs, one colour each, running along the string.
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
    var block = 5;
    var animation = Animation.animationWithFrameInterval(0.3 / setting(settings, "speed").defaultValue);
    for (var f = 0; f < block * 2 * colors.length; f++) {
        var frame = Frame.frameWithLedCount(count);
        for (var i = 0; i < count; i++) {
            var position = (i + 2 * block * colors.length - f % (2 * block * colors.length));
            if (position % (2 * block) < block) {
                frame.setColorForLedAtIndex(colors[Math.floor(position / (2 * block)) % colors.length], i);
            }
        }
        animation.addFrame(frame);
    }
    return animation;
}
