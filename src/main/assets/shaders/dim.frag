precision mediump float;
uniform float uDimAmount;

void main() {
    gl_FragColor = vec4(0.0, 0.0, 0.0, uDimAmount);
}
