/*
 * Wraps OpenGL ES 2.0 shader programs. rebuildShaders() creates a fresh instance for each static
 * field, compiles and links it from the raw resources <name>_vertex and <name>_fragment, then
 * looks up the locations it needs. Location fields use sentinels: -1 means the program does not
 * use that input, and -2 marks one to query. queryLocations replaces each -2 with GL's answer, and
 * a lookup that finds nothing yields -1, so the has… methods report the input as absent. use()
 * switches the active program and its attribute arrays and tracks the active instance in the
 * static currentShader.
 */
package org.calretra.gunship;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

public final class Shader {
	/**
	 * The instance whose program use() made active last; use() compares against it to skip
	 * toggling the attribute arrays again.
	 */
	private static Shader	currentShader	= null;

	public static Shader	simpleShader;
	public static Shader	textureShader;
	public static Shader	foggyTextureShader;
	public static Shader	waterShader;
	public static Shader	cubemapObjectShader;
	public static Shader	cubemapSkyboxShader;
	public static Shader	transparencyShader;
	public static Shader	groundShader;

	public static Shader	litTextureShader;

	protected int			vertexShaderHandle;
	protected int			fragmentShaderHandle;
	/**
	 * -1 means no program has been created yet; buildProgram deletes any other value before it
	 * creates a new program.
	 */
	protected int			programHandle				= -1;

	/**
	 * positionAttribute and modelViewProjectionUniform start at -2, so every shader queries them.
	 * The other fields start at -1 and are set to -2 per shader in rebuildShaders.
	 */
	protected int			positionAttribute			= -2;
	protected int			colorAttribute				= -1;
	protected int			modelViewProjectionUniform	= -2;
	protected int			texCoordAttribute			= -1;
	protected int			textureSamplerUniform		= -1;
	protected int			cubeMapSamplerUniform		= -1;
	private int				normalAttribute				= -1;
	protected int			modelMatrixUniform			= -1;
	protected int			cameraPositionUniform		= -1;
	protected int			specialUniform				= -1;
	protected int	multiTextureUniform = -1;

	String					shaderName					= "";

	private Shader() {}

	/**
	 * Helper function to compile a shader from resources
	 * 
	 * @param resourceName
	 *            name of the raw resource containing the shader code
	 * @param shaderType
	 *            the typeof shader we will be creating
	 * @param activityContext
	 *            the activity context
	 * @return the shader handle, or 0 if compilation failed
	 * @throws GraphicsLoadException
	 */
	private static int compileShader(final String resourceName,
			final int shaderType, final Context activityContext)
			throws GraphicsLoadException {
		// Only vertex and fragment types are accepted; anything else throws before any GL call.
		if (shaderType != GLES20.GL_VERTEX_SHADER
				&& shaderType != GLES20.GL_FRAGMENT_SHADER) {
			throw new GraphicsLoadException(
					"Shader compileShader bad shaderType");
		}

		// The resource id is looked up by name among the app's raw resources, so the file name
		// must match resourceName exactly.
		final String resourceString = ResourceReader.readRawResource(
				activityContext, activityContext.getResources()
						.getIdentifier(resourceName, "raw",
								activityContext.getPackageName()));
		final int shaderHandle = GLES20.glCreateShader(shaderType);

		if (shaderHandle != 0) {
			// Pass in the shader source
			GLES20.glShaderSource(shaderHandle, resourceString);

			// Compile the shader
			GLES20.glCompileShader(shaderHandle);

			// Check the compilation status
			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS,
					compileStatus, 0);

			// On a compile error the info log is written and the shader deleted, and 0 is returned
			// rather than thrown; buildProgram only logs that case and carries on.
			if (compileStatus[0] == 0) {
				Log.e("compileShader", "Compile of " + resourceName
						+ " failed. " + " Shader info log:  "
						+ GLES20.glGetShaderInfoLog(shaderHandle));
				GLES20.glDeleteShader(shaderHandle);
				return 0;
			}

			return shaderHandle;
		}

		// glCreateShader returned 0, GL's failure value, so this case throws instead.
		throw new GraphicsLoadException("Shader error compiling shader");
	}

	public static void rebuildShaders() {
		final Context activityContext = Game.context;

		try {
			// Make a shader for each or our shader types

			simpleShader = new Shader();
			textureShader = new Shader();
			foggyTextureShader = new Shader();
			litTextureShader = new Shader();
			transparencyShader = new Shader();
			cubemapSkyboxShader = new Shader();
			cubemapObjectShader = new Shader();
			waterShader = new Shader();
			groundShader = new Shader();

			// Points currentShader at the new simpleShader, so use() compares against the fresh
			// instances and not against a shader from an earlier build.
			currentShader = simpleShader;

			// Each shader follows the same order. buildProgram runs first because queryLocations
			// needs the linked handle, then the inputs the shader reads are marked -2, then they
			// are queried.
			simpleShader.buildProgram("shader_simple", activityContext);
			ObjectModel.initStatics();

			// These are the only extra lookups simpleShader gets on top of the default position
			// and ModelViewProjection ones.
			simpleShader.colorAttribute = -2;
			simpleShader.specialUniform = -2;
			
			simpleShader.queryLocations();
			ObjectModel.initStatics();

			textureShader.buildProgram("shader_texture", activityContext);
			textureShader.texCoordAttribute = -2;
			textureShader.queryLocations();
			ObjectModel.initStatics();

			foggyTextureShader
					.buildProgram("shader_foggytexture", activityContext);
			foggyTextureShader.texCoordAttribute = -2;
			foggyTextureShader.queryLocations();
			ObjectModel.initStatics();

			transparencyShader
					.buildProgram("shader_transparency", activityContext);
			transparencyShader.texCoordAttribute = -2;
			transparencyShader.queryLocations();
			ObjectModel.initStatics();

			cubemapSkyboxShader.buildProgram("shader_cubemapskybox",
					activityContext);
			cubemapSkyboxShader.cubeMapSamplerUniform = -2;
			cubemapSkyboxShader.queryLocations();
			ObjectModel.initStatics();

			cubemapObjectShader.buildProgram("shader_cubemapforobject",
					activityContext);
			cubemapObjectShader.cubeMapSamplerUniform = -2;
			cubemapObjectShader.normalAttribute = -2;
			cubemapObjectShader.modelMatrixUniform = -2;
			cubemapObjectShader.queryLocations();
			ObjectModel.initStatics();

			litTextureShader.buildProgram("shader_littexture", activityContext);
			litTextureShader.texCoordAttribute = -2;
			litTextureShader.normalAttribute = -2;
			litTextureShader.modelMatrixUniform = -2;
			litTextureShader.queryLocations();
			ObjectModel.initStatics();

			waterShader.buildProgram("shader_water", activityContext);
			waterShader.cubeMapSamplerUniform = -2;
			waterShader.cameraPositionUniform = -2;
			waterShader.queryLocations();
			ObjectModel.initStatics();

			groundShader.buildProgram("shader_ground", activityContext);
			groundShader.texCoordAttribute = -2;
			groundShader.normalAttribute = -2;
			groundShader.multiTextureUniform = -2;
			groundShader.queryLocations();
			ObjectModel.initStatics();
		} catch (final GraphicsLoadException e) {
			Log.e("Shader - rebuild", "ObjectShaderException", e);
			e.printStackTrace();
		}

		// Tells GL the compiler's resources may be freed; this runs whether or not every shader
		// was built.
		GLES20.glReleaseShaderCompiler();
		ObjectModel.initStatics();
	}

	/**
	 * Builds a shader by compiling and linking a program and building associated
	 * objects.
	 * 
	 * @param name
	 *            Name of the shader program resources. Must be present as
	 *            <name>_vertex and <name>_fragment in the raw
	 *            resources directory.
	 * @param activityContext
	 *            the context used to load the resources
	 * @throws GraphicsLoadException
	 */
	private void buildProgram(final String name, final Context activityContext)
			throws GraphicsLoadException {
		String vertexFullname;
		String fragmentFullname;

		// Example: the name "shader_water" reads the raw resources shader_water_vertex and
		// shader_water_fragment.
		vertexFullname = name + "_vertex";
		fragmentFullname = name + "_fragment";

		vertexShaderHandle = compileShader(vertexFullname,
				GLES20.GL_VERTEX_SHADER, activityContext);
		// A zero handle is only logged here; the program is still created and the handle attached.
		if (vertexShaderHandle == 0) {
			Log.e("buildShaders",
					"vertexShader handle build fail.  Handle = 0");
		}
		ObjectModel.initStatics();

		fragmentShaderHandle = compileShader(fragmentFullname,
				GLES20.GL_FRAGMENT_SHADER, activityContext);
		if (fragmentShaderHandle == 0) {
			Log.e("buildShaders",
					"fragmentShader handle build fail.  Handle = 0");
		}
		ObjectModel.initStatics();

		// Delete any previously created program
		if (programHandle != -1) {
			GLES20.glDeleteProgram(programHandle);
			ObjectModel.initStatics();
		}
		ObjectModel.initStatics();

		// Create a program object to contain the linked shaders
		programHandle = GLES20.glCreateProgram();
		// glCreateProgram returns 0 on failure.
		if (programHandle == 0) {
			throw new GraphicsLoadException(
					"Shader program creation failed - program handle zero");
		}

		// Bind the vertex shader to the program object.
		GLES20.glAttachShader(programHandle, vertexShaderHandle);

		// Bind the fragment shader to the program object.
		GLES20.glAttachShader(programHandle, fragmentShaderHandle);
		ObjectModel.initStatics();

		// Link the two shaders together into a program.
		GLES20.glLinkProgram(programHandle);
		ObjectModel.initStatics();

		// Get the link status.
		final int[] linkStatus = new int[1];
		GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus,
				0);
		ObjectModel.initStatics();

		// If the link failed, delete the program.
		if (linkStatus[0] == 0) {
			// The log is read before the program is deleted, because the info log belongs to the
			// program object.
			logProgramInfo();

			GLES20.glDeleteProgram(programHandle);
			programHandle = 0;
			throw new GraphicsLoadException(
					"Shader program creation failed - link failed");
		}
		ObjectModel.initStatics();
	}

	private void queryLocations() {
		// The program is made current first, because glUniform1i sets the uniform on the program
		// in use.
		GLES20.glUseProgram(programHandle);

		if (modelViewProjectionUniform == -2) {
			modelViewProjectionUniform = GLES20.glGetUniformLocation(
					programHandle, "ModelViewProjection");
			if (modelViewProjectionUniform < 0)
			{
				Log.e("setShaderInfo",
						"problem getting handle to modelViewProjectionUniform");
				logProgramInfo();
			}
		}

		// A name that is not an active attribute yields -1, which leaves hasPositionAttribute
		// false afterwards.
		if (positionAttribute == -2) {
			positionAttribute = GLES20.glGetAttribLocation(programHandle,
					"Position");
			GLES20.glEnableVertexAttribArray(positionAttribute);
			if (positionAttribute < 0)
			{
				Log.e("setShaderInfo", "problem getting handle to positionAttribute");
				logProgramInfo();
			}
		}

		if (colorAttribute == -2) {
			colorAttribute = GLES20.glGetAttribLocation(
					programHandle, "SourceColor");
			GLES20.glEnableVertexAttribArray(colorAttribute);
			if (colorAttribute < 0) {
				Log.e("setShaderInfo", "problem getting handle to colorAttribute");
				logProgramInfo();
			}
		}

		// Shaders with texture coordinates bind the Texture sampler to texture unit 0, and
		// multi-textured shaders also bind Texture1 and Texture2 to units 1 and 2.
		if (texCoordAttribute == -2) {
			texCoordAttribute = GLES20.glGetAttribLocation(programHandle,
					"TexCoordIn");
			GLES20.glEnableVertexAttribArray(texCoordAttribute);
			textureSamplerUniform = GLES20.glGetUniformLocation(programHandle,
					"Texture");
			GLES20.glUniform1i(textureSamplerUniform, 0);
			if(multiTextureUniform == -2)
			{
				GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "Texture1"), 1);
				GLES20.glUniform1i(GLES20.glGetUniformLocation(programHandle, "Texture2"), 2);
			}
			
			if (textureSamplerUniform < 0)
			{
				Log.e("setShaderInfo",
						"problem getting handle to textureSamplerUniform");
				logProgramInfo();
			}
		}

		if (normalAttribute == -2) {
			normalAttribute = GLES20.glGetAttribLocation(programHandle, "Normal");
			GLES20.glEnableVertexAttribArray(normalAttribute);
			if (normalAttribute < 0) {
				Log.e("setShaderInfo", "problem getting handle to Normal");
				logProgramInfo();
			}
			
			Log.w("Shaders", " vertexNormalAttribute: " + normalAttribute);
		}

		// The cube map sampler also reads unit 0, the same unit that texture shaders use for
		// Texture.
		if (cubeMapSamplerUniform == -2) {
			cubeMapSamplerUniform = GLES20.glGetUniformLocation(programHandle,
					"Cubemap");
			GLES20.glUniform1i(cubeMapSamplerUniform, 0);
			if (cubeMapSamplerUniform < 0)
			{
				Log.e("setShaderInfo", "problem getting handle to cubeMapSamplerUniform");
				logProgramInfo();
			}
		}

		if (modelMatrixUniform == -2) {
			modelMatrixUniform = GLES20.glGetUniformLocation(programHandle,
					"ModelMatrix");
			if (modelMatrixUniform < 0)
			{
				Log.e("setShaderInfo", "problem getting handle to ModelMatrix");
				logProgramInfo();
			}
		}

		if (cameraPositionUniform == -2) {
			cameraPositionUniform = GLES20.glGetUniformLocation(programHandle,
					"CameraPosition");
			if (cameraPositionUniform < 0)
			{
				Log.e("setShaderInfo", "problem getting handle to CameraPosition");
				logProgramInfo();
			}
		}

		if (specialUniform == -2) {
			specialUniform = GLES20.glGetUniformLocation(programHandle,
					"specialUniform");
			if (specialUniform < 0)
			{
				Log.e("setShaderInfo", "problem getting handle to specialUniform");
				logProgramInfo();
			}
		}
	}

	/**
	 * Prints the program's info log and a stack trace of the caller, so a failed lookup can be
	 * traced to the shader being set up.
	 */
	private void logProgramInfo() {
		Log.e("Shader programInfo", GLES20.glGetProgramInfoLog(programHandle));
		// Print the call stack leading here.
		(new Exception()).printStackTrace();
	}

	public final void use() {
		// The arrays are toggled only when the shader changes; the program itself is bound on
		// every call.
		if (this != currentShader) {
			// Arrays of the shader before are turned off, so none is left reading stale data.
			if (currentShader != null) {
				disableArray(currentShader.positionAttribute);
				disableArray(currentShader.colorAttribute);
				disableArray(currentShader.texCoordAttribute);
				disableArray(currentShader.normalAttribute);
			}
			if (hasPositionAttribute()) {
				GLES20.glEnableVertexAttribArray(positionAttribute);
			}
			if (hasColorAttribute()) {
				GLES20.glEnableVertexAttribArray(colorAttribute);
			}
			if (hasTexCoordAttribute()) {
				GLES20.glEnableVertexAttribArray(texCoordAttribute);
			}
			if (hasNormalAttribute()) {
				GLES20.glEnableVertexAttribArray(normalAttribute);
			}
		}

		currentShader = this;

		GLES20.glUseProgram(programHandle);
	}

	/**
	 * Negative values are the -1 and -2 sentinels, not GL locations, so they are never passed to
	 * GL.
	 */
	private static void disableArray(int location) {
		if (location >= 0) {
			GLES20.glDisableVertexAttribArray(location);
		}
	}

	// Getters for the attribute and uniform handles.

	public final int getPositionAttribute() {
		return positionAttribute;
	}

	public final int getColorAttribute() {
		return colorAttribute;
	}

	public final int getModelViewProjectionUniform() {
		return modelViewProjectionUniform;
	}

	public final int getTexCoordAttribute() {
		return texCoordAttribute;
	}

	public final int getNormalAttribute() {
		return normalAttribute;
	}

	/**
	 * Each has… check tests only for -1, the value a field holds when the shader doesn't use that
	 * input or GL found no location for it.
	 */
	public final boolean hasPositionAttribute() {
		return positionAttribute != -1;
	}

	public final boolean hasColorAttribute() {
		return colorAttribute != -1;
	}

	public final boolean hasNormalAttribute() {
		if (this == textureShader && normalAttribute != -1) {
			Log.e("Shader", "WHY THE FUCK IS THIS VALUE WRONG: "
					+ normalAttribute);
		}

		return normalAttribute != -1;
	}

	public final boolean hasModelViewProjection() {
		return modelViewProjectionUniform != -1;
	}

	public final boolean hasTexCoordAttribute() {
		return texCoordAttribute != -1;
	}

	public final boolean hasCubeMap() {
		return cubeMapSamplerUniform != -1;
	}

	public final boolean hasModelMatrix() {
		return modelMatrixUniform != -1;
	}

	public final boolean hasCameraPosition() {
		return cameraPositionUniform != -1;
	}
	
	public final boolean hasSpecialUniform() {
		return specialUniform != -1;
	}
}
