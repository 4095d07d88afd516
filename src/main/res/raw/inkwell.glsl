// Inkwell: black and white, each pixel becomes its luminance.
precision mediump float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

void main()
{
    vec4 source = texture2D(inputImageTexture, textureCoordinate);
    float luminance = dot(source.rgb, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(vec3(luminance), source.a);
}
