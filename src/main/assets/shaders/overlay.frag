precision mediump float;
uniform sampler2D uBackgroundSampler;
uniform sampler2D uOverlaySampler;
uniform float uOverlayAlpha;
varying vec2 vTexCoord;

// Lightning lights the scene up: the overlay is added on top.
void main() {
    vec4 background = texture2D(uBackgroundSampler, vTexCoord);
    vec4 overlay = texture2D(uOverlaySampler, vTexCoord);
    gl_FragColor = vec4(background.rgb + overlay.rgb * uOverlayAlpha, 1.0);
}
