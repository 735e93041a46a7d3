// xy: position in pixels (y down), zw: texture coordinates in the shape strip
attribute vec4 iPosition;
uniform vec2 uSurfaceSize;
varying vec2 vTexCoord;

void main() {
    vTexCoord = iPosition.zw;
    gl_Position = vec4(iPosition.x / uSurfaceSize.x * 2.0 - 1.0, 1.0 - iPosition.y / uSurfaceSize.y * 2.0, 0.0, 1.0);
}
