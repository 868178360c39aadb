package com.lanlavo.std_client;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric's native runtime has no key code names, so KeyEvent.keyCodeToString(66) gives "66"
 * where a device gives "KEYCODE_ENTER" (Control reads the names). This gives the names from
 * KeyEvent's KEYCODE_ constants (registered in robolectric.properties).
 */
@Implements(KeyEvent.class)
public class KeyCodeNameShadow extends ShadowKeyEvent {
  @Implementation
  protected static String nativeKeyCodeToString(int keyCode) {
    for (Field f : KeyEvent.class.getFields()) {
      try {
        if (f.getName().startsWith("KEYCODE_") && Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getInt(null) == keyCode) {
          return f.getName().substring("KEYCODE_".length());
        }
      } catch (IllegalAccessException e) {
        return null;
      }
    }
    return null;
  }
}
