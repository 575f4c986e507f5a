// Stand-in for the device's EGL (test class path only; the host has no native EGL).
package javax.microedition.khronos.egl;

/**
 * getEGL() gives a display with no configurations, so callers fall back to their own defaults.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = new EGL10() {
        @Override
        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return null;
        }

        @Override
        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            return true;
        }

        @Override
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
            if (numConfig != null && numConfig.length > 0) {
                numConfig[0] = 0;
            }
            return true;
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
            return false;
        }

        @Override
        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }
}
