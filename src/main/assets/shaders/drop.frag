precision mediump float;
uniform sampler2D uShapeSampler;
varying vec2 vTexCoord;

// The shape's red and green hold the refraction offset around 0.5, its alpha the coverage.
void main() {
    vec4 shape = texture2D(uShapeSampler, vTexCoord);
    gl_FragColor = vec4(shape.rgb * shape.a, shape.a);
}
