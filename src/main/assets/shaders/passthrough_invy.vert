attribute vec2 iPosition;
attribute vec2 iTexCoord;
varying vec2 vTexCoord;

// For textures that were rendered into: their rows run bottom to top.
void main() {
    vTexCoord = vec2(iTexCoord.x, 1.0 - iTexCoord.y);
    gl_Position = vec4(iPosition, 0.0, 1.0);
}
