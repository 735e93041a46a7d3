attribute vec2 iPosition;
attribute vec2 iTexCoord;
uniform mat4 uTexCoordTransform;
varying vec2 vTexCoord;

void main() {
    vTexCoord = (uTexCoordTransform * vec4(iTexCoord.x, 1.0 - iTexCoord.y, 0.0, 1.0)).xy;
    gl_Position = vec4(iPosition, 0.0, 1.0);
}
