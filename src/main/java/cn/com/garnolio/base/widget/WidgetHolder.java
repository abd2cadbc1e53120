/*
 * A final class with no members; it declares nothing and holds no state.
 */
package cn.com.garnolio.base.widget;

public final class WidgetHolder {


}
