// Stand-in for Iris's public API: just what the Optimiser mod and the stand-in host call; not Iris's code.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private final IrisApiConfig config = new IrisApiConfig();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** On when config/oculus.properties has enableShaders=true and a shaderPack set. */
    public boolean isShaderPackInUse() {
        return Boolean.parseBoolean(IrisApiConfig.load().getProperty("enableShaders", "false").trim())
                && Iris.getCurrentPackName() != null;
    }

    public IrisApiConfig getConfig() {
        return config;
    }
}
