// Toaster: blends its maps (inputImageTexture2 and up) over the photo.
precision mediump float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform sampler2D inputImageTexture4;
uniform sampler2D inputImageTexture5;
uniform sampler2D inputImageTexture6;

void main()
{
    vec4 source = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = source.rgb;
    c = mix(c, c * texture2D(inputImageTexture2, textureCoordinate).rgb, 0.2); // toastermetal: multiply
    c = mix(c, 1.0 - (1.0 - c) * (1.0 - texture2D(inputImageTexture3, textureCoordinate).rgb), 0.2); // toastersoftlight: screen
    c = mix(c, c * texture2D(inputImageTexture4, textureCoordinate).rgb, 0.3); // toastercurves: multiply
    c = mix(c, 1.0 - (1.0 - c) * (1.0 - texture2D(inputImageTexture5, textureCoordinate).rgb), 0.2); // toasteroverlaymapwarm: screen
    c = mix(c, c * texture2D(inputImageTexture6, textureCoordinate).rgb, 0.3); // toastercolorshift: multiply
    gl_FragColor = vec4(c, source.a);
}
