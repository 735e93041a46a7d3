attribute vec2 iPosition;
attribute vec2 iTexCoord;
varying vec2 vTexCoord;

void main() {
    vTexCoord = iTexCoord;
    gl_Position = vec4(iPosition, 0.0, 1.0);
}
