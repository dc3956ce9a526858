/*
 * Turns touch events into drag and pinch-scale callbacks on the listener. On the first event it
 * looks up the index-taking getX and getY of MotionEvent by reflection. The result is kept in
 * static fields shared by every instance; when the lookup fails, onTouchEvent handles nothing and
 * returns false. The mode field steers the flow: DOWN sets 1 for dragging, a second finger more
 * than 10 px away sets 2 for scaling, and UP clears it. MOVE then reports to the listener
 * according to mode, and spacing and midPoint read pointers 0 and 1 through the reflected methods.
 */
package com.sydedex.mapapi;

import android.graphics.PointF;
import android.util.FloatMath;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;

/**
 * 使用 Java 反射机制实现的多点触摸手势探测器。
 * 
 * @see MultiTouchGestureDetector
 */
final class ReflectiveMultiTouchDetector extends MultiTouchGestureDetector {
	private float lastX;
	private float lastCenterX;
	private float lastY;
	private float lastCenterY;
	
	public final boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		// The flags are static, so the lookup happens once per process, on whichever instance sees
		// an event first.
		if (!reflectionChecked) {
			// 检测是否支持多点触摸。
			// 如果 Android 版本过低，是没有这个在 MotionEvent 上的方法的，会抛异常
			reflectionChecked = true;
			try {
				getXMethod = event.getClass().getMethod("getX",
						new Class[] { Integer.TYPE });
				getYMethod = event.getClass().getMethod("getY",
						new Class[] { Integer.TYPE });
				if (getXMethod != null && getYMethod != null)
					multiTouchSupported = true;
			} catch (Exception e) {
				// ignore
			}
		}
		if (multiTouchSupported) {
			// ACTION_MASK drops the pointer index bits, so a second finger going down or up
			// matches the POINTER cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// 手指按下，记录起点
				lastX = event.getX();
				lastY = event.getY();
				savedMatrix.set(matrix);
				downPoint.set(lastX, lastY);
				mode = 1;
				
				break;
			case MotionEvent.ACTION_UP:
				// 手指离开，停止移动或者缩放

				multiTouch = false;
				mode = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// 非主手指离开
				if (multiTouch) {
					multiTouch = false;
					consumed |= listener.endScale(scale, scaleCenter);

					mode = 0;
				}

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// 开始有第二个手指触摸屏幕
				// 两个手指之间的距离
				oldDist = spacing(event);
				// Fingers 10 px apart or closer start no scale; mode stays 1 and later moves keep
				// dragging.
				if (oldDist > 10f) {
					matrix.reset();
					savedMatrix.reset();

					savedMatrix.set(matrix);
					midPoint(scaleCenter, event);
					mode = 2;
					multiTouch = true;
					// The listener gets downPoint, where the first finger went down, not the
					// midpoint of the two fingers.
					consumed |= listener.startScale(downPoint);
					lastCenterX = scaleCenter.x;
					lastCenterY = scaleCenter.y;

				}
				break;

			case MotionEvent.ACTION_MOVE:

				if (mode == 1) {
					// 移动地图
					float x = event.getX();
					float y = event.getY();

					// The matrix is rebuilt from savedMatrix, so it holds the whole shift since
					// DOWN, while onDrag(dx, dy) gets only the step. For example, down at
					// (100,100) and moves to (110,105) then (120,108) give onDrag(10,5), then
					// onDrag(10,3), and a translation of (20,8).
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - downPoint.x,
							event.getY() - downPoint.y);

					consumed |= listener.onDrag(x - lastX, y - lastY);
					
					lastX = x;
					lastY = y;

					consumed |= listener.onDrag(matrix);

				} else if (mode == 2) {
					// 两个手指滑动，缩放地图
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// This is the ratio of the current to the starting finger distance: 200 px
						// apart at the start and 80 now gives 0.4, which is raised to 0.5. Below
						// 0.5 or above 2, the midpoint's movement is also reported as a drag.
						scale = newDist / oldDist;
						if (scale < 0.5f) {
							scale = 0.5f;
							midPoint(currentCenter, event);
							consumed |= listener.onDrag(
									currentCenter.x - lastCenterX,
									currentCenter.y - lastCenterY);
							lastCenterX = currentCenter.x;
							lastCenterY = currentCenter.y;

						} else if(scale > 2f) {
							midPoint(currentCenter, event);
							consumed |= listener.onDrag(
									currentCenter.x - lastCenterX,
									currentCenter.y - lastCenterY);
							lastCenterX = currentCenter.x;
							lastCenterY = currentCenter.y;
						}
						matrix.postScale(scale, scale, scaleCenter.x,
								scaleCenter.y);

						consumed |= listener.onScale(scale);

						consumed |= listener.onScale(matrix);

					}
				}
				break;

			}
		}
		return consumed;
	}
	
	/**
	 * Returns the distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50. A failed
	 * reflective call leaves that axis at 0.
	 */
	private static float spacing(MotionEvent event) {
		float x = 0;
		float y = 0;
		try {
			x = (Float) getXMethod.invoke(event, 0)
					- (Float) getXMethod.invoke(event, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		try {
			y = (Float) getYMethod.invoke(event, 0)
					- (Float) getYMethod.invoke(event, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Writes the average of pointers 0 and 1 into point, e.g. (0,0) and (30,40) give (15,20).
	 */
	private static void midPoint(PointF point, MotionEvent event) {
		float x = 0;
		float y = 0;
		try {
			x = (Float) getXMethod.invoke(event, 0)
					+ (Float) getXMethod.invoke(event, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		try {
			y = (Float) getYMethod.invoke(event, 0)
					+ (Float) getYMethod.invoke(event, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		point.set(x / 2, y / 2);
	}
}
