precision mediump float;
uniform sampler2D uRainSampler;
uniform sampler2D uBackgroundSampler;
uniform sampler2D uForegroundSampler;
uniform vec2 uOOSurfaceSize;
uniform vec2 uRainTexCoordScale;
uniform vec2 uRainTexCoordOffset;
#ifdef USE_TINT
uniform vec4 uTint;
#endif
varying vec2 vTexCoord;

// The background shows between the drops; each drop shows the foreground refracted by the drop's
// offset, with a dark rim where its coverage fades.
void main() {
    vec2 rainTexCoord = gl_FragCoord.xy * uOOSurfaceSize * uRainTexCoordScale + uRainTexCoordOffset;
    vec4 drop = texture2D(uRainSampler, rainTexCoord);
    vec2 refraction = (drop.rg / max(drop.a, 0.001) - 0.5) * 0.2;
    vec4 background = texture2D(uBackgroundSampler, vTexCoord);
    vec4 foreground = texture2D(uForegroundSampler, vTexCoord + refraction);
    vec3 color = mix(background.rgb, foreground.rgb * (0.8 + 0.2 * drop.a), drop.a);
#ifdef USE_TINT
    color = mix(color, uTint.rgb, drop.a * uTint.a * 0.5);
#endif
    gl_FragColor = vec4(color, 1.0);
}
