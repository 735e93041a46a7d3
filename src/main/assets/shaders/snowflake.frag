precision mediump float;
uniform sampler2D uShapeSampler;
varying vec2 vTexCoord;

void main() {
    vec4 shape = texture2D(uShapeSampler, vTexCoord);
    gl_FragColor = vec4(shape.rgb * shape.a * 0.9, shape.a * 0.9);
}
