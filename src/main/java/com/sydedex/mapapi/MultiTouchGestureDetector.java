package com.sydedex.mapapi;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * 支持 Pinch Zoom 的多点触摸手势探测器。
 * <p>
 * 这个类实际上是一个适配器，以便使用同一个 API 在不同版本的 Android 之间实现 MultiTouch。
 * </p>
 */
public abstract class MultiTouchGestureDetector {

	static Method getXMethod = null, getYMethod = null;
	MultiTouchGestureDetector.OnGestureListener listener;

	/**
	 * mode is 0 when idle, 1 while dragging with one finger, 2 while pinch-scaling.
	 */
	int mode = 0;
	Matrix matrix = new Matrix(), savedMatrix = new Matrix();
	PointF downPoint = new PointF(), scaleCenter = new PointF(),
			currentCenter = new PointF();

	float oldDist = 1.0f, scale = 1.0f;

	/**
	 * Static, so the reflection check runs once for all detectors in the process.
	 */
	static boolean multiTouchSupported = false;
	static boolean reflectionChecked = false;

	boolean multiTouch = false;

	/**
	 * 多点触摸手势探测器监听器。
	 */
	public static interface OnGestureListener {
		/**
		 * 拖动。
		 * 
		 * @return 是否已经响应监听事件
		 */
		boolean onDrag(Matrix matrix);

		/**
		 * 拖动。
		 * 
		 * @return 是否已经响应监听事件
		 */
		boolean onDrag(float dx, float dy);

		boolean startScale(PointF start);

		/**
		 * @return 是否已经响应监听事件
		 */
		boolean onScale(Matrix matrix);

		/**
		 * @return 是否已经响应监听事件
		 */
		boolean onScale(float scale);

		/**
		 * 结束缩放事件.
		 * 
		 * @return 是否已经响应监听事件
		 */
		boolean endScale(float scale, PointF center);
	}

	/**
	 * 创建一个多点触摸手势探测器。
	 * 在 JVM 的生存时间内，这个方法总是返回相同的类型（基于 Java 反射机制的）。
	 * 
	 * @param context
	 * @param listener
	 *            监听器
	 * @return 多点触摸手势探测器对象
	 */
	public static MultiTouchGestureDetector newInstance(Context context,
			MultiTouchGestureDetector.OnGestureListener listener) {
		MultiTouchGestureDetector gt;
		// Always the reflective implementation, whatever the context.
		gt = new ReflectiveMultiTouchDetector();
		gt.listener = listener;
		return gt;
	}

	/**
	 * 判断是否设置多点触摸
	 */
	public boolean isMultiTouch() {
		return multiTouch;
	}

	public abstract boolean onTouchEvent(MotionEvent event);

	final class Bounds {
		float minX, minY, maxX, maxY;
	}
}
