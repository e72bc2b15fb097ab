/*
 * Detects a MIUI notch screen by reading the ro.miui.notch system property through reflection on
 * android.os.SystemProperties; any reflection failure is logged or swallowed and the answer falls
 * back to false.
 */
package app.ads;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class NotchUtils {

    /**
     * 判断是否为MIUI刘海屏手机
     * 其他的手机判断会返回false
     */
    public static boolean hasNotch(){

        boolean result = false;
        try {

            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            Method getInt = systemProperties.getMethod("getInt", String.class, int.class);
            //第二个参数是默认值
            int notch = (int) getInt.invoke(systemProperties, "ro.miui.notch", 0);
            if (notch == 1) {
                result = true;
            }

        } catch (ClassNotFoundException e) {

            Log.e("test", "hasNotchInScreen ClassNotFoundException");

        } catch (NoSuchMethodException e) {

            Log.e("test", "hasNotchInScreen NoSuchMethodException");

        } catch (IllegalAccessException e) {

            Log.e("test", "hasNotchInScreen IllegalAccessException");

        } catch (InvocationTargetException e) {

            Log.e("test", "hasNotchInScreen InvocationTargetException");

        } catch (Throwable ignore){

        }
        return result;
    }
}
