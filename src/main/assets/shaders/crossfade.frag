precision mediump float;
uniform sampler2D uFromSampler;
uniform sampler2D uToSampler;
uniform float uProgress;
varying vec2 vTexCoord;

void main() {
    gl_FragColor = mix(texture2D(uFromSampler, vTexCoord), texture2D(uToSampler, vTexCoord), uProgress);
}
