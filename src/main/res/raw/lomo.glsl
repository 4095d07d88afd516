// Lomo-fi: blends its maps (inputImageTexture2 and up) over the photo.
precision mediump float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;

void main()
{
    vec4 source = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = source.rgb;
    c = mix(c, c * texture2D(inputImageTexture2, textureCoordinate).rgb, 0.3); // lomomap_new: multiply
    c = mix(c, c * texture2D(inputImageTexture3, textureCoordinate).rgb, 0.2); // vignettemap_new: multiply
    gl_FragColor = vec4(c, source.a);
}
