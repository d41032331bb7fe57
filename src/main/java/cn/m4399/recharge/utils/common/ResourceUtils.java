package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Looks resources up by name in the application package, so the SDK needs no compiled R class.
 * init(Context) must run before any lookup.
 */
public class ResourceUtils {
    private static Context context;

    public static void init(Context ctx) {
        // Keeps the application context, so this static field holds no activity.
        context = ctx.getApplicationContext();
    }

    private static int getIdentifier(String name, String type) {
        // Gives 0 for an unknown name. The id getters pass that 0 on; getString and getText throw
        // on it.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * An unknown or null name throws Resources.NotFoundException; callers such as
     * PayResult.describe rely on that.
     */
    public static String getString(String name) {
        return context.getResources().getString(getIdentifier(name, "string"));
    }

    public static CharSequence getText(String name) {
        return context.getResources().getText(getIdentifier(name, "string"));
    }

    /**
     * An unknown name gives 0, and resolving that id later throws.
     */
    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayout(String name) {
        // An unknown name gives 0, which fails when it is inflated or set as content.
        return getIdentifier(name, "layout");
    }

    public static int getLayoutId(String name) {
        return getLayout(name);
    }

    public static int getDrawable(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getDrawableId(String name) {
        return getDrawable(name);
    }

    /**
     * @return the colour resource id, not the colour value
     */
    public static int getColor(String name) {
        return getIdentifier(name, "color");
    }

    public static int getStyle(String name) {
        return getIdentifier(name, "style");
    }

    public static int getStyleId(String name) {
        return getStyle(name);
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }
}
