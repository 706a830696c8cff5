/*
 * Captures handwritten strokes on an Android view, renders them with pen-style stamps onto an
 * offscreen MyCanvasImpl, and can export them as bitmaps or as PDF content-stream text. Touch
 * samples become Point objects that BrushesPlotter passes to a SpotFilter built with itself as the
 * Plotter. plot() sizes each point, and SmoothStroker interpolates stamps from the previous point
 * and records them at the head of write_points. That list therefore runs newest-first, with stroke
 * starts marked by DOWN states and stroke ends by MY_ACTION_UP_STATE, and undo, redo, rectangle
 * erase and both PDF exporters walk it by those markers. Undo, erase and redraw run on worker
 * threads guarded by the view lock, isEraseState, isRedrawState and canUndo, and hand their
 * results to invalidateHandler on the UI thread. A bounding box grown with each point feeds
 * cropping, auto-save and vector export, and onDraw shows the canvas only once canDraw is set,
 * which needs the authorization callback.
 */
package com.almetix.kinggridsign;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import com.almetix.commonrequestauthority.AppRegister;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in instance fields that are read and written both by touch handling on the UI
 * thread and by the undo, erase and redraw worker threads; the lock and state flags below decide
 * which side may act.
 */
public class AlmeTixView extends View {

	/**
	 * With DEBUG true, every touch event, pressure calculation and erase scan step is written to
	 * the log.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "AlmeTixView";

	/**
	 * Half of the thinnest pen width, so it is used directly as the smallest stamp radius in
	 * getPointRadius.
	 */
	private float min_pen_size; // 细的笔尖设定
	/**
	 * Half of maxPenSize: the largest stamp radius, before the doubling applied to non-stylus
	 * input on high-resolution screens.
	 */
	private float max_pen_size; // 粗的笔尖设定

	/**
	 * 笔宽
	 */
	private float maxPenSize;

	/*** 笔触类型 **/
	private int penType;

	/**
	 * Used for resources, bitmap loading, the pressure cooker and the multi-touch toast.
	 */
	private Context context;
	/**
	 * Obtained on the first DOWN and cleared on later DOWNs, fed on each MOVE, and recycled on UP
	 * or CANCEL; getFitPressure reads finger speed from it.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Source rectangle covering the whole brush or pencil bitmap, rebuilt for each bitmap stamp.
	 */
	private Rect pen_type_rect;
	/**
	 * Destination square of side 2r for bitmap stamps, reused across stamps instead of allocating
	 * one per stamp.
	 */
	private final RectF pen_rectF = new RectF();
	/**
	 * True while nothing is drawn; clear and clearFirstStroke set it, touch input and listener
	 * points reset it, and the handler recomputes it from write_points.
	 */
	private boolean mEmpty;
	/**
	 * Replaced with a fresh plotter on the first DOWN or UP after an erase, so interpolation state
	 * from before the erase is not carried over.
	 */
	private BrushesPlotter mStroke;
	/**
	 * Turns non-stylus pressure into the normalized value used by getPointRadius.
	 */
	private PressureCooker mPressureCooker;
	/**
	 * Offscreen surface that strokes draw into and onDraw copies to the screen; clear,
	 * clearFirstStroke, reset, redrawCanvas and the first onSizeChanged each replace it with a
	 * blank one of mW by mH.
	 */
	private MyCanvasImpl myCanvasImpl;

	/*****
	 * 颜色
	 ***/
	private int color = Color.BLACK;

	/*** 是否有画图权限 */
	private boolean canDraw = false;

	/*** 是否可还原 */
	private boolean canUndo = true;

	// 用于记录还原功能用到的 Point项属性
	/**
	 * 写入的点集合
	 */
	private LinkedList<Point> write_points;

	/**
	 * Canvas size remembered from onSizeChanged or reset, so the canvas can be recreated at the
	 * same size.
	 */
	private int mW, mH;

	/**
	 * Scan state shared by undo and deletePointByRect. Because write_points is newest-first, a
	 * scan from index 0 meets the newest stroke's up marker first and its DOWN point later, so the
	 * range up_point_index..down_point_index is one whole stroke; resetIndexState clears all four
	 * fields.
	 */
	private boolean indexOfUpState = false; // 标记是否已经获取到了壹個完整笔画的上个End节点
	private boolean indexOfDownState = false; // 标记是否已经获取到了壹個完整笔画的上个start节点
	/**
	 * Index of the first MY_ACTION_UP_STATE point met in the scan, or -1 before one is found.
	 */
	private int up_point_index = -1; // 记录一個完整笔画写入点序列的上个End节点的序号
	/**
	 * Index of the first DOWN or POINTER_DOWN point met in the scan, or -1 before one is found.
	 */
	private int down_point_index = -1; // 记录一個完整笔画写入点序列的下个start节点的序号

	/**
	 * Undone strokes keyed 1..undo_index, with the most recent undo under the highest key; redo
	 * reads that key and decrements, and the next undo overwrites it.
	 */
	private SparseArray<LinkedList<Point>> redo_list_map; // 记录作废的笔画集合
	private int undo_index = 0; // 记录作废笔画的索引号

	/**
	 * 我定义的手离开屏幕的状态，取负值，这样可以绕开start节点值（0）的可能误判
	 */
	public static final int MY_ACTION_UP_STATE = -1;

	/** 自动保存签名内容时发送消息的what值 */
	public static final int MSG_WHAT_AUTOSAVECONTENT = 2015;

	/**
	 * Set by clear so that a running redraw thread stops early; touch input and listener points
	 * clear it again.
	 */
	private boolean isClearState = false; // 标记是否直接清空整个视图

	// 坐标信息
	private float top = 0, bottom = 0, left = 0, right = 0;

	// 擦除坐标信息
	private float erase_top = 0, erase_bottom = 0, erase_left = 0,
			erase_right = 0;

	/**
	 * While true, the next recorded point sets the bounding box to its own disk instead of growing
	 * it; clearPoints sets it back.
	 */
	private boolean firstSetCoordinatesInfo = true; // 标记第一次进入，以使top、bottom、left、right初始化赋值

	/*** 设置电磁屏幕横屏，笔迹偏移问题 ***/
	private boolean isSupportEbenT7Mode = false;

	/**
	 * premium (非常好的) elegant(高雅的，文雅的)屏幕分辨率
	 **/
	private boolean isHignResolution = false;

	/**
	 * Set by eraseStroke; the next DOWN or UP event then builds a new BrushesPlotter and
	 * re-applies color, type and size.
	 */
	private boolean isErased = false; // 记录是否随着绘画移动的时候执行了，擦除笔画

	/**
	 * Pen types stored in each Point; SmoothStroker maps each one to a stamp shape and an alpha.
	 */
	public static final int TYPE_BALLPEN = 0;// 圆珠笔
	public static final int TYPE_BRUSHPEN = 1;// 毛笔
	public static final int TYPE_PENCIL = 2;// 铅笔
	public static final int TYPE_WATERPEN = 3;// 水笔

	/**
	 * While true, onTouchEvent swallows all single-pointer input; undo and rectangle erase set it
	 * for as long as their worker thread runs.
	 */
	private boolean isViewLocked = false;
	/**
	 * Set when input arrives while the view is locked, so the first event after unlocking turns a
	 * MOVE into a DOWN and starts a new stroke instead of joining the old one.
	 */
	private boolean isHasViewLocked = false; // 标记int类型的action参数设置开关

	/**
	 * Stamp bitmaps for brush and pencil, loaded the first time that pen type is selected and then
	 * kept.
	 */
	private Bitmap brush_bitmap = null, pencil_bitmap = null;

	/**
	 * Page geometry and zoom set by setVectorParam; setVertorInfoByPoint emits nothing while this
	 * is null.
	 */
	private VectorInfo vectorInfo; // PDF矢量信息对象

	/**
	 * PDF content text appended for each recorded point while vector output is enabled; rectangle
	 * erase cuts erased strokes out of it, and getVertorInfoByPoint returns it and starts a new
	 * one.
	 */
	private StringBuffer vertor_info_str = new StringBuffer("");
	
	/**
	 * Start of the next vector segment: set by each DOWN point and moved on to each drawn point.
	 */
	private Point prev_vector_point = null; // 上次产生的矢量信息中的点
	
	/**
	 * Scale last passed to redrawPoint, reused by redrawCanvas when replaying points.
	 */
	private float view_scale = 1f; // 旋转放大后的值
	
	/**
	 * Scroll offset recorded for each point fed through redrawPoint while a listener is set, keyed
	 * by the Point object.
	 */
	private Map<Point, Float> point_scollY_map; // 记录每个点集的ScrollY值

	/**
	 * Screen density; plot divides radii by it, and SmoothStroker scales its minimum step by it.
	 */
	private float density = 1; // 用于整个矢量笔触的效果调节

	/**
	 * True while a redrawCanvas thread runs; redo and eraseStroke do not start another redraw
	 * while it is set.
	 */
	private boolean isRedrawState = false; // 标记是否正在进行redraw操作

	/**
	 * Both constructors share init, so views made from XML and views made in code end up
	 * configured alike.
	 */
	public AlmeTixView(Context c, AttributeSet as) {
		super(c, as);
		init(c);
	}

	public AlmeTixView(Context c) {
		super(c);
		init(c);
	}

	@SuppressLint("NewApi")
	private void init(Context mContext) {
		context = mContext;

		mEmpty = true;

		// The plotter must exist before the setPenColor and setPenType calls at the end of init,
		// which forward to it.
		mStroke = new BrushesPlotter();
		redo_list_map = new SparseArray<LinkedList<Point>>();
		write_points = new LinkedList<Point>();

		density = context.getResources().getDisplayMetrics().density;

		mPressureCooker = new PressureCooker(context);

		setFocusable(true);
		setBackgroundColor(Color.TRANSPARENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// With HWLAYER fixed to true, the hardware-layer branch is the one taken on API 11 and
			// above.
			boolean HWLAYER = true, SWLAYER = false;
			if (HWLAYER)
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else if (SWLAYER)
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			else
				setLayerType(View.LAYER_TYPE_NONE, null);
		}

		// 默认变量值
		setPenSize(31.949999f);
		// setPenType re-applies the stored color through SmoothStroker with the type's alpha, so
		// color and type stay consistent in either call order.
		setPenColor(Color.BLACK);
		setPenType(TYPE_BALLPEN);
	}

	/** 锁定视图 */
	public void lockView() {
		isViewLocked = true;
	}

	/** 解锁视图 */
	public void unLockView() {
		isViewLocked = false;
	}

	public boolean isEmpty() {
		return mEmpty;
	}

	public boolean isCanUndo() {
		return canUndo;
	}

	/**
	 * Turns a pen width into the radius range used by getPointRadius; both bounds are halved
	 * widths. With the default 31.949999 the range is about 1.331 to 15.975, while a width below
	 * 13, such as 10, gives a thinner floor of 0.3328 and a ceiling of 5. maxPenSize itself is
	 * kept so the plotter can be rebuilt with it after an erase.
	 */
	public void setPenSize(float maxPenSize) {

		this.maxPenSize = maxPenSize;

		float min = 2.6625f; // 最细笔尖的笔宽

		// 笔宽较小时采用更细的最小笔宽
		if (maxPenSize < 13) {
			min = 0.6656f;
		}

		min_pen_size = min * 0.5f;
		max_pen_size = maxPenSize * 0.5f;
	}

	/**
	 * Reads the screen width and, depending on the API level, the height, then flags a high
	 * resolution when the width exceeds 800 or the height exceeds 1280 pixels. The flag doubles
	 * the largest radius for non-stylus input. A null display does nothing, and this method only
	 * ever sets the flag to true.
	 */
	public void setIsHignResolution(Display display) {
		if (null != display) {
			int screen_w = 0, screen_h = 0;
			int sdk_version = android.os.Build.VERSION.SDK_INT;
			DisplayMetrics dm = new DisplayMetrics();

			display.getMetrics(dm);
			screen_w = dm.widthPixels; // 真实的屏幕宽度 新方法
			if (sdk_version < Build.VERSION_CODES.HONEYCOMB_MR2) {// android 3.2以下
				screen_h = dm.heightPixels; // 真实的屏幕高度
			} else if (sdk_version == Build.VERSION_CODES.HONEYCOMB_MR2) { // android 3.2
				// getRealHeight and getRawHeight are called by reflection; any failure is printed
				// and leaves screen_h at 0, so only the width decides.
				try {
					Method mt = display.getClass().getMethod("getRealHeight");
					screen_h = (Integer) mt.invoke(display);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (sdk_version > Build.VERSION_CODES.HONEYCOMB_MR2) { // android 4.0以上
				try {
					Method mt = display.getClass().getMethod("getRawHeight");
					screen_h = (Integer) mt.invoke(display);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (screen_w > 800 || screen_h > 1280) {
				isHignResolution = true;
			}// end if
		}// end if
	}

	/**
	 * Kept both here, for new Points, and in the stroker's paint, for live drawing.
	 */
	public void setPenColor(int color) {
		this.color = color;
		mStroke.setPenColor(color);
	}

	/**
	 * Loads the stamp bitmap for brush or pencil the first time that type is chosen; the other
	 * types draw shapes and need no bitmap.
	 */
	public void setPenType(int penType) {
		this.penType = penType;

		if (penType == TYPE_BRUSHPEN) {

			if (null == brush_bitmap) {
				brush_bitmap = Util.loadBitmpFromRes(context, "fghijklmnopqr.png");
			}
		} else if (penType == TYPE_PENCIL) {
			if (null == pencil_bitmap) {
				pencil_bitmap = Util.loadBitmpFromRes(context, "stuvwxyz01234567.png");
			}
		}

		mStroke.setPenType(penType);
	}

	public float getPenSize() {
		return maxPenSize;
	}

	public int getPenType() {
		return penType;
	}

	public int getPenColor() {
		return color;
	}

	/**
	 * Wipes the view, returning at once when no canvas exists yet or nothing is drawn. Otherwise
	 * it swaps in a blank canvas and raises isClearState, so a running redraw thread stops instead
	 * of painting onto it. It then clears write_points and the undo history through clearPoints,
	 * and drops the accumulated vector text.
	 */
	public void clear() {
		if (this.myCanvasImpl == null || mEmpty) {
			return;
		}

		mEmpty = true;

		isClearState = true;

		this.myCanvasImpl = new MyCanvasImpl(mW, mH);

		invalidate();

		clearPoints(); // 清空重置点集

		// 设置矢量信息字符串为空
		vertor_info_str = new StringBuffer("");
	}

	/**
	 * Blanks the canvas like clear but leaves isClearState, the point list, the undo history and
	 * the vector text alone; used when an undo or an erase leaves write_points empty.
	 */
	private void clearFirstStroke() {
		if (this.myCanvasImpl == null || mEmpty) {
			return;
		}

		mEmpty = true;

		this.myCanvasImpl = new MyCanvasImpl(mW, mH);

		invalidate();
	}

	/**
	 * Undoes the newest stroke on a worker thread; it is skipped while a redraw has disabled undo
	 * or an erase is running. For a list such as [up, move, move, down, up, ...] the scan gives
	 * indexes 0 and 3, so those four points move into redo_list_map under the next undo_index and
	 * leave write_points, and the handler replays what is left. The view is locked and
	 * isEraseState is set meanwhile, keeping out touch input and a second undo or erase.
	 */
	public void undo() {
		if (canUndo && !isEraseState) {
			new Thread(new Runnable() {
				public void run() {
					Point[] points = null;
					// With nothing to undo, the thread returns before locking the view.
					if (write_points.size() > 0) {
						// 锁定视图
						isEraseState = true; // 设置开启处于擦除状态的标识为true
						lockView();
					} else {
						return;
					}

					// Snapshot array, indexed alongside the live list while scanning.
					points = write_points.toArray(new Point[write_points.size()]);

					// 获取最近一个笔画的点事件序列
					for (int i = 0; i < write_points.size(); i++) {
						Point point = points[i];
						if (point.getState() == MY_ACTION_UP_STATE && !indexOfUpState) {
							up_point_index = i; // 获取一個完整笔画的上面一個除i点序号
							indexOfUpState = true;
						}

						if ((point.getState() == MotionEvent.ACTION_DOWN || point
								.getState() == MotionEvent.ACTION_POINTER_DOWN)
								&& !indexOfDownState) {
							down_point_index = i; // 获取一個完整笔画的下面一個除i点序号
							indexOfDownState = true;
						}

						if (up_point_index != -1 && down_point_index != -1) {
							LinkedList<Point> undo_list = new LinkedList<Point>();
							// subList excludes its end index, hence down_point_index + 1 so that
							// the DOWN point is included.
							undo_list.addAll(0, write_points.subList(
									up_point_index, down_point_index + 1));
							undo_index++; // 记录放入到Map的笔画下标
							redo_list_map.put(undo_index, undo_list);

							// Removal matches points through removeAll below, by Point equality
							// rather than by position.
							removeAll(write_points, undo_list); // 从集合中删除作废笔画

							// 重绘除最近写入的笔画之外的笔画点集
							invalidateHandler
									.sendEmptyMessage(UNDOREDRAWCANVAS);

							// Only one stroke is undone per call.
							break;
						}
					}

					// 解锁视图
					unLockView();
					// Runs whether or not a stroke was found, so the scan state starts clean for
					// the next undo or erase.
					isEraseState = false; // 设置关闭处于擦除状态的标识为false
					resetIndexState(); // 重置是否已经获取到笔画下个start节点、上个End节点的序号信息
				}
			}).start();
		}
	}

	/* 重置是否已经获取到笔画下个start节点、上个End节点的序号信息 */
	private void resetIndexState() {
		indexOfDownState = false;
		indexOfUpState = false;
		up_point_index = -1;
		down_point_index = -1;
	}

	/**
	 * what codes for invalidateHandler; worker threads post them so the follow-up work runs on the
	 * UI thread.
	 */
	private final int HANDLERREDRAWCANVAS = 1;
	private final int ERASEPOINTFINISHED = 2;
	private final int UNDOREDRAWCANVAS = 3;
	private final int CLEARCANVAS = 4;

    //通过异步更新UI。目标：Handler
    @SuppressLint("HandlerLeak")
	private Handler invalidateHandler = new Handler() {
    	@SuppressWarnings("unchecked")
    	@Override
    	//通过msg的what，分辨不同的消息
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		// Posted by a redraw thread after replaying its last point: it re-enables undo and
    		// onDraw, which both wait on canUndo, and refreshes mEmpty.
    		case HANDLERREDRAWCANVAS:
    			canUndo = true;
    			mEmpty = write_points.isEmpty();
    			invalidate();// 刷新屏幕
    			break;
    		// Erase result: del_list holds every point of the strokes hit by the rectangle. When
    		// it is as long as write_points everything goes; otherwise the matching points are
    		// removed, and eraseStroke then rebuilds the canvas from the rest.
    		case ERASEPOINTFINISHED:
				// 获取擦除的点事件序列集合
                LinkedList<Point> del_list = (LinkedList<Point>) msg.obj;

                if (del_list.size() > 0 && del_list.size() <= write_points.size()) {
                    if (del_list.size() == write_points.size()) {
                    	write_points.clear();
                    } else {
                    	removeAll(write_points, del_list);  // 擦除某個地区
                    }
                    
                    eraseStroke();// 重绘除最近写入的笔画之外的笔画点集
                }
    			break;
    		// After an undo, the remaining points are replayed on a fresh canvas, or the canvas is
    		// blanked when the last stroke was undone.
    		case UNDOREDRAWCANVAS:
    			if (write_points.size() > 0) {
    				redrawCanvas(write_points, true);// 重绘除最近写入的笔画之外的笔画点集
    			} else {
    				clearFirstStroke();
    			}
    			break;
    		// Posted by the auto-save task, so that clear runs on the UI thread after the export.
    		case CLEARCANVAS:
    			clear();
    			break;
    		}
        }
    };

	/**
	 * 【方法功能描述】 集合内删除另一集合元素方法
	 * 
	 * @param src
	 *            被删除的集合
	 * @param other
	 *            删除元素集合
	 */
	private void removeAll(LinkedList<Point> src, LinkedList<Point> other) {
		// Builds a hash set of the points to drop, so each element of src is checked with one
		// lookup instead of a scan of other. Membership follows Point's equals and hashCode, and
		// removing through the iterator keeps the traversal valid.
		HashSet<Point> othHash = new HashSet<Point>(other);
		Iterator<Point> iter = src.iterator();
        while (iter.hasNext()) {
        	if (othHash.contains(iter.next()))
        		iter.remove();
        }
	}

	/** 重绘除最近写入的笔画之外的笔画点集 */
	private void redrawCanvas(final LinkedList<Point> redrawPoints, final boolean initCanvas) {

		// Replays points onto the canvas on a worker thread. With initCanvas the canvas is first
		// replaced by a blank one, unless nothing is drawn; redo passes false to paint its stroke
		// over what is already there. The loop runs from the oldest point at the tail toward the
		// head, stops at index 1 and posts HANDLERREDRAWCANVAS there. canUndo is false meanwhile,
		// which hides the canvas in onDraw and blocks touch input and undo.
		if (initCanvas && this.myCanvasImpl != null && !mEmpty) {
			this.myCanvasImpl = new MyCanvasImpl(mW, mH);
		}

		new Thread(new Runnable() {
			public void run() {
				isRedrawState = true; // 标记开始进行Redraw操作线程
				canUndo = false; // 正式开始重新绘制时，设置暂时不让调用undo操作
				float scroll_y = 0;
				Point point;
				Point[] redraw_points = redrawPoints.toArray(new Point[redrawPoints.size()]);
				for (int i = redrawPoints.size() - 1; i > 0; i--) {
                    // A clear during the replay abandons it and restores the flags, leaving the
                    // freshly cleared canvas as it is.
                    if (isClearState) {
                    	isRedrawState = false; // 标记处于重绘状态的时候，直接清空视图处于恢复不发生重绘的初始状态值
                        canUndo = true;// 初始化设置可以进行undo操作
                        return;
                    }
					point = redraw_points[i];
					// 获取写入点时，ScrollY的偏移值，大小为float类型
					scroll_y = 0;
					// Only listener points have an entry; points written here were drawn at 0.
					if (null != point_scollY_map && point_scollY_map.containsKey(point)) {
						scroll_y = point_scollY_map.get(point);
					}
					// 重绘点事件序列
					redrawPoint(point, view_scale, false, scroll_y);

					if (i == 1) {
						// 更新视图
						invalidateHandler.sendEmptyMessage(HANDLERREDRAWCANVAS);
					}
				}

				isRedrawState = false; // 标记结束进行Redraw操作线程
			}
		}).start();
	}

	/**
	 * 重绘手写点事件序列
	 * 
	 * @param point
	 *            点事件
	 * @param viewScale
	 *            手写变换的缩放比例
	 * @param isListener
	 *            是否是监听传入的点事件，是则添加到写入点集合中
	 * @param scrollY
	 *            写入点时的ScrollY偏移值
	 */
	public void redrawPoint(Point point, float viewScale, boolean isListener,
			float scrollY) {

		// Draws one recorded point as a single stamp, without interpolation, scaled by viewScale
		// and shifted down by scrollY; a point at (100, 50) with radius 3, scale 2 and scrollY 10
		// lands at (200, 110) with radius 6. With isListener true the point comes from outside: it
		// is prepended to write_points, grows the bounding box, marks the view non-empty and, when
		// a listener is set, has its scrollY stored for later replays.
		if (this.view_scale != viewScale) {
			this.view_scale = viewScale;
		}

		if (isListener) {
			write_points.add(0, point);

			// 获取一個笔画的上下左右节点坐标信息，以完成截屏操作
			if (firstSetCoordinatesInfo) {
				top = point.getY() - point.getRadius();
				bottom = point.getY() + point.getRadius();
				left = point.getX() - point.getRadius();
				right = point.getX() + point.getRadius();
				firstSetCoordinatesInfo = false;
			}

			if (point.getY() - point.getRadius() < top) {
				top = point.getY() - point.getRadius();
			}

			if (point.getY() + point.getRadius() > bottom) {
				bottom = point.getY() + point.getRadius();
			}

			if (point.getX() - point.getRadius() < left) {
				left = point.getX() - point.getRadius();
			}

			if (point.getX() + point.getRadius() > right) {
				right = point.getX() + point.getRadius();
			}

			if (mEmpty) {
				mEmpty = false; // 表示已经至少绘制了一个点
			}

			if (isClearState) {
				isClearState = false; // 设置为false，避免在清空视图的时候不再尽职调用onDrawTo方法
			}

			// 处理监听Point事件时传递数据
			if (null != onDrawListener) {

				if (null == point_scollY_map) {
					point_scollY_map = new HashMap<Point, Float>();
				}

				point_scollY_map.put(point, scrollY);
			}
		}

		mStroke.smoothStroker.drawStrokePoint(myCanvasImpl, point.getX()
				* viewScale, point.getY() * viewScale + scrollY, point
						.getRadius()
				* viewScale, point.getColor(), point.getPenType(),
				new RectF());
	}

	/**
	 * Restores the most recently undone stroke. Its points are drawn over the current canvas
	 * without clearing it and are put back at the head of write_points, then undo_index steps
	 * down. The stroke is not restored while a redraw thread runs; the map entry itself stays and
	 * is overwritten by the next undo.
	 */
	public void redo() {

		if (null != redo_list_map && redo_list_map.size() > 0
				&& undo_index > 0) {

			LinkedList<Point> redo_list = redo_list_map.get(undo_index);

			if (null != redo_list && redo_list.size() > 0 && !isRedrawState) {
				redrawCanvas(redo_list, false); // 重新绘制除新写入的点之外的点事件集合
				write_points.addAll(0, redo_list); // 出新集合范围内元素重新添加

				undo_index--; // 逐步恢复undo操作
			}

			mEmpty = write_points.isEmpty();
		}
	}

	/**
	 * Returns the live list, newest point first; changes made through it affect undo, erase and
	 * export.
	 */
	public LinkedList<Point> getWritePoints() {
		return write_points;
	}

	public int getPointsCount() {
		return write_points.size();
	}

	/**
	 * Builds PDF content text from write_points against a caller-given box and rotation, then
	 * clears all points and the undo history. scale maps view pixels to page units and width_scale
	 * is its inverse: viewWidth 1000, actWidth 600 and zoom 1 give 0.6 and about 1.667, so a
	 * radius of 5 becomes a width of 10 / 1.667 = 6. The left, bottom, right and top used here are
	 * the parameters, not the view's bounding-box fields.
	 */
	public String getVertorInfo(int viewWidth, float density, float vector_imagezoom, float actWidth, float left,
            float bottom, float right, float top, float zoomFactor,
            int rotate) {

		StringBuffer vertor_info = new StringBuffer("");

		// 计算按照PDF真实大小PDF矢量缩放倍数imgwebzoom、真实尺寸imgoriginalwidth、Pdf文件缩放倍数scale的缩放规律，进行放大
		float scale; // PDF图片坐标和Viewer坐标比例
		float point_width; // 笔画宽度转换比例
		float width_scale; // 笔宽和View超始位置的比率
		float first_normal_point_x, first_normal_point_y, second_normal_point_x, second_normal_point_y, first_pdf_point_x, first_pdf_point_y, second_pdf_point_x, second_pdf_point_y;
		float r, g, b, first_point_width;

		Point[] points;
		Point first, second;

		// 计算PDF图片坐标和Viewer坐标比例
		scale = actWidth / (viewWidth * vector_imagezoom);
		width_scale = viewWidth / (actWidth / vector_imagezoom);

		// 矢量操作转向代码处理
		if (write_points.size() > 0) {
			points = write_points.toArray(new Point[write_points.size()]);
			// Walks from oldest to newest, pairing each point with the next newer one, so each
			// pair becomes one line segment.
			for (int i = write_points.size() - 1; i > 0; i--) {

				first = points[i];
				second = points[i - 1];

				// A stroke start opens a graphics state with q, sets the stroke color as RGB
				// fractions and selects round joins and caps; pure red, for example, gives 1.0 0.0
				// 0.0 RG.
				if (first.getState() == MotionEvent.ACTION_DOWN
						|| first.getState() == MotionEvent.ACTION_POINTER_DOWN) {
					int color = first.getColor();
					r = Color.red(color) / 255f;
					g = Color.green(color) / 255f;
					b = Color.blue(color) / 255f;

					vertor_info.append("q \n").append(r).append(" ").append(g)
							.append(" ").append(b).append(" RG \n")
							.append("1 j 1 J \n");
				}

				// The line width comes from the older point of each pair.
				first_point_width = first.getRadius() * 2.0f;
				point_width = first_point_width / width_scale;

				/*** 添加笔画矢量命令PDF接口 ***/
				switch (rotate) {
				// Rotation 0: x is measured from left and y upward from bottom, then both are
				// scaled and divided by zoomFactor; w, m, l and S set the width, move, draw a line
				// and stroke it.
				case 0:

					first_normal_point_x = (first.getX() - left) * scale;
					first_normal_point_y = (bottom - first.getY()) * scale;
					second_normal_point_x = (second.getX() - left) * scale;
					second_normal_point_y = (bottom - second.getY()) * scale;

					first_pdf_point_x = first_normal_point_x
					/ zoomFactor;
					first_pdf_point_y = first_normal_point_y
					/ zoomFactor;
					second_pdf_point_x = second_normal_point_x
					/ zoomFactor;
					second_pdf_point_y = second_normal_point_y
					/ zoomFactor;

					vertor_info.append(point_width).append(" w \n")
					.append(first_pdf_point_x).append(" ")
					.append(first_pdf_point_y).append(" m \n")
					.append(second_pdf_point_x).append(" ")
					.append(second_pdf_point_y).append(" l \n")
					.append("S f \n");
					break;
				// Rotation 90: y is measured down from the top of the box, x from left, and the
				// pair is written in swapped order.
				case 90:

					first_normal_point_y = bottom - first.getY();
					first_normal_point_x = first.getX() - left;

					second_normal_point_y = bottom - second.getY();
					second_normal_point_x = second.getX() - left;

					first_pdf_point_y = (((bottom
							- top) - first_normal_point_y) * scale)
					/ zoomFactor;
					first_pdf_point_x = (first_normal_point_x * scale)
					/ zoomFactor;

					second_pdf_point_y = (((bottom
							- top) - second_normal_point_y) * scale)
					/ zoomFactor;
					second_pdf_point_x = (second_normal_point_x * scale)
					/ zoomFactor;

					vertor_info.append(point_width).append(" w \n")
					.append(first_pdf_point_y).append(" ")
					.append(first_pdf_point_x).append(" m \n")
					.append(second_pdf_point_y).append(" ")
					.append(second_pdf_point_x).append(" l \n")
					.append("S f \n");
					break;
				// Rotation 180: x is mirrored across the box to right - x, and y is measured down
				// from the top.
				case 180:

					first_normal_point_x = (right - left)
					- (first.getX() - left);
					first_normal_point_y = bottom - first.getY();

					second_normal_point_x = (right - left)
					- (second.getX() - left);
					second_normal_point_y = bottom - second.getY();

					first_pdf_point_x = ((first_normal_point_x) * scale)
					/ zoomFactor;
					first_pdf_point_y = (((bottom
							- top) - first_normal_point_y) * scale)
					/ zoomFactor;

					second_pdf_point_x = ((second_normal_point_x) * scale)
					/ zoomFactor;
					second_pdf_point_y = (((bottom
							- top) - second_normal_point_y) * scale)
					/ zoomFactor;

					vertor_info.append(point_width).append(" w \n")
					.append(first_pdf_point_x).append(" ")
					.append(first_pdf_point_y).append(" m \n")
					.append(second_pdf_point_x).append(" ")
					.append(second_pdf_point_y).append(" l \n")
					.append("S f \n");
					break;
				// Rotation 270: x is mirrored to right - x, y stays measured up from bottom, and
				// the pair is written in swapped order.
				case 270:

					first_normal_point_y = bottom - first.getY();
					first_normal_point_x = (right - left)
					- (first.getX() - left);

					second_normal_point_y = bottom - second.getY();
					second_normal_point_x = (right - left)
					- (second.getX() - left);

					first_pdf_point_y = (first_normal_point_y * scale)
					/ zoomFactor;
					first_pdf_point_x = ((first_normal_point_x) * scale)
					/ zoomFactor;

					second_pdf_point_y = (second_normal_point_y * scale)
					/ zoomFactor;
					second_pdf_point_x = ((second_normal_point_x) * scale)
					/ zoomFactor;

					vertor_info.append(point_width).append(" w \n")
					.append(first_pdf_point_y).append(" ")
					.append(first_pdf_point_x).append(" m \n")
					.append(second_pdf_point_y).append(" ")
					.append(second_pdf_point_x).append(" l \n")
					.append("S f \n");
					break;
				}

				// An up marker ends the stroke with Q; the extra decrement skips the pair running
				// from that marker to the next stroke's start, so separate strokes are not joined
				// by a segment.
				if (second.getState() == MY_ACTION_UP_STATE) {
					vertor_info.append("Q \n");
					--i;
				}
			}

			// 完成矢量信息获取后，重置所有相关矢量内容
			clearPoints();
		}

		return vertor_info.toString();
	}

	// 针对向某个区域添加指定点，获得矢量信息
	public String getVertorInfoByPoints(LinkedList<Point> vertorPointList,
			int viewWidth, float density, float vector_imagezoom,
			float actWidth, float zoomFactor) {

		StringBuffer vertor_info = new StringBuffer("");

		// 计算按照PDF真实大小PDF矢量缩放倍数imgwebzoom、真实尺寸imgoriginalwidth、Pdf文件缩放倍数scale的缩放规律，进行放大
		float scale; // PDF图片坐标和Viewer坐标比例
		float first_point_width, second_point_width; // 两个相邻点的笔宽
		float width_scale; // 笔宽和View超始位置的比率
		float temp_x, temp_y, child_point_x, child_point_y, child_point_x_1, child_point_y_1, temp_width, child_point_width;
		float r, g, b;
		Point[] points;
		Point first, second;
		int point_count = 6;

		// 计算PDF图片坐标和Viewer坐标比例
		scale = actWidth / (viewWidth * vector_imagezoom);
		width_scale = viewWidth / (actWidth / vector_imagezoom);// 横轴放大倍数

		// 处理矢量操作转向代码
		if (vertorPointList.size() > 0) {
			points = vertorPointList.toArray(new Point[vertorPointList.size()]);
			for (int i = vertorPointList.size() - 1; i > 0; i--) {

				first = points[i];
				second = points[i - 1];

				if (first.getState() == MotionEvent.ACTION_DOWN
						|| first.getState() == MotionEvent.ACTION_POINTER_DOWN) {
					int color = first.getColor();
					r = Color.red(color) / 255f;
					g = Color.green(color) / 255f;
					b = Color.blue(color) / 255f;

					vertor_info.append("q \n").append(r).append(" ").append(g)
							.append(" ").append(b).append(" RG \n")
							.append("1 j 1 J \n");
				}

				temp_x = (second.getX() - first.getX()) / point_count;
				temp_y = (second.getY() - first.getY()) / point_count;

				first_point_width = first.getRadius() * 2;
				second_point_width = second.getRadius() * 2;

				first_point_width = first_point_width / width_scale;
				second_point_width = second_point_width / width_scale;

				temp_width = (second_point_width - first_point_width)
						/ point_count;

				for (int j = 0; j < point_count; j++) {
					child_point_x = first.getX() + temp_x * j;
					child_point_y = first.getY() + temp_y * j;
					child_point_x_1 = first.getX() + temp_x * (j + 1);
					child_point_y_1 = first.getY() + temp_y * (j + 1);

					child_point_width = first_point_width + temp_width * j;

					/*** 添加笔画矢量命令PDF接口 ***/
					vertor_info.append(child_point_width).append(" w \n")
							.append(child_point_x * scale / zoomFactor)
							.append(" ")
							.append(child_point_y * scale / zoomFactor)
							.append(" m \n")
							.append(child_point_x_1 * scale / zoomFactor)
							.append(" ")
							.append(child_point_y_1 * scale / zoomFactor)
							.append(" l \n").append("S f \n");
				}

				if (second.getState() == MY_ACTION_UP_STATE) {
					vertor_info.append("Q \n");
					--i;
				}
			}

		}

		return vertor_info.toString();
	}

	/**
	 * Resets everything derived from recorded points: the bounding-box restart, the undo index and
	 * history, the point list and the scan state. The canvas and the vector text are left alone.
	 */
	private void clearPoints() {
		firstSetCoordinatesInfo = true; // 初始化开启首次进入，以使top、bottom、left、right初始化赋值
		undo_index = 0; // 初始化Map记录索引
		if (null != redo_list_map) {
			redo_list_map.clear(); // 清空还原集合
		}
		write_points.clear();

		// 还原默认值
		resetIndexState();
	}

	/**
	 * Creates the canvas on the first layout only; later size changes keep the existing canvas and
	 * mW and mH, so reset is the way to resize it.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (this.myCanvasImpl != null) {
			return;
		}

		mH = h;
		mW = w;

		this.myCanvasImpl = new MyCanvasImpl(w, h);
	}

	/**
	 * Drawing can only be turned on once authorization has succeeded, and false always turns it
	 * off.
	 */
	public void setCanDraw(boolean mCanDraw) {
		if (mCanDraw && hasAuthorization) {
			canDraw = true;
		} else {
			canDraw = false;
		}
	}

	/**
	 * Turns timed auto-save on or off, and stores the handler that receives the exported bitmap as
	 * a MSG_WHAT_AUTOSAVECONTENT message with the bitmap under the key bitmap. A new Timer is made
	 * only when enabling; the task itself is scheduled on each pen-up in onTouchEvent.
	 */
	public void setCanAutoSaveContent(boolean canAutoSavaContent, Handler handler) {

		isAutoSaveContent = canAutoSavaContent;

		// The earlier timer's thread is ended before another one is made.
		if (null != timer) {
			timer.cancel();
		}
		if (isAutoSaveContent) {
			timer = new Timer();
		}

		// 获取利用Handler传递消息的对象
		main_handler = handler;
	}

	/**
	 * Cancels a pending save task and then clears the view, so the current signature is discarded
	 * either way.
	 */
	public void cancelAutoSaveContent() {
		if (isAutoSaveContent && null != timerTask) {
			timerTask.cancel();
		}

		// 恢复视图到初始化状态
		clear();
	}

	private boolean isAutoSaveContent = false; // 标记是否需要开启自动保存签名功能

	/**
	 * False when an UP lands on or outside the view edge, so that final point is not added, though
	 * the stroke is still finished.
	 */
	private boolean canAddToList = true;

	/**
	 * Delay before the first save after a pen-up, and the repeat period, in milliseconds.
	 */
	public void setAutoSaveTime(long time) {
		auto_save_time = time;
	}

	public void setAcceptableParam(float value) {
	}// end method

	/**
	 * Second comma-separated field of the first registration result value, or empty when there is
	 * no second field.
	 */
	private String authorization_companyName;

	/**
	 * 设置加密授权
	 */
	public void setAuthorization(Activity activity, Context context,
			String mCopyRight, String mRegisterProductTypeValue,
			String mRegisterTypeValue, String extsInfo) {

		// Final copy, for use inside the anonymous listener.
		final Activity _activity = activity;

		// The overridden onPostExecute turns drawing on once registration returns a result,
		// setting both hasAuthorization and canDraw.
		AppRegister appRegister = new AppRegister(context, mCopyRight,
				mRegisterProductTypeValue, mRegisterTypeValue, extsInfo) {

			@Override
			protected void onPostExecute(SparseArray<String> result) {
				super.onPostExecute(result);

				// Splits on commas, so a value a,b,c yields b as the company name.
				String getcompanyname_value_arr[] = result.valueAt(0).split(",");

				authorization_companyName = getcompanyname_value_arr.length > 1
						? getcompanyname_value_arr[1] : "";

				hasAuthorization = true;
				canDraw = true;

			}

		};

		appRegister.setDialogListener(new AppRegister.ProgressDialogListener() {
			@Override
			public void onExitDialog() {
				// Closing the dialog needs the activity, so a null activity leaves the dialog
				// open.
				if (null != _activity) {
					appRegister.closeDialog(_activity);
				}
			}
		});
	}

	public boolean hasAuthorization() {
		return hasAuthorization;
	}

	/**
	 * Gate for setCanDraw; in this class only the registration callback sets it.
	 */
	private boolean hasAuthorization = false; // 记录是否授权成功
	private Timer timer;
	private TimerTask timerTask;
	private Handler main_handler;
	/**
	 * Margin in pixels added around the bounding box before the auto-save crop, clamped to the
	 * view by getAdjustiveCoordinatesRect.
	 */
	private float adjustive_value = 0; // 自定义RectF裁剪大小调节值
	/**
	 * Default of 1000 ms.
	 */
	private long auto_save_time = 1 * 1000; // 1秒钟
	/**
	 * Threshold in strokeTo: an interpolated point is recorded when the new sample's radius, x or
	 * y differs from the previous sample's by more than this; at 0, any change records it.
	 */
	private float acceptable_param = 0f;

	/**
	 * In this mode onTouchEvent does not write with fingers, the stylus side button or the eraser
	 * tool, and the eraser tool removes the strokes inside the rectangle it sweeps.
	 */
	public void setSupportEbenT7Mode(boolean mIsSupportEbenT7Mode) {
		this.isSupportEbenT7Mode = mIsSupportEbenT7Mode;
	}

	/**
	 * Returns top, bottom, left and right of the drawn area clamped to the view, or null when
	 * nothing is drawn. The clamping is written back into the fields themselves, so later reads
	 * see the clamped box.
	 */
	public float[] getCoordinatesInfo() {

		if (!isEmpty()) {
			float[] coordinatesInfo = new float[4];

			if (top < 0) {
				top = 0;
			}

			if (bottom > getHeight()) {
				bottom = getHeight();
			}

			if (left < 0) {
				left = 0;
			}

			if (right > getWidth()) {
				right = getWidth();
			}

			coordinatesInfo[0] = top;
			coordinatesInfo[1] = bottom;
			coordinatesInfo[2] = left;
			coordinatesInfo[3] = right;

			return coordinatesInfo;
		}

		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// canUndo is false while a redraw thread rebuilds the canvas, so the half-built picture is
		// not shown; nothing at all is shown before canDraw is set.
		if (canDraw && canUndo && this.myCanvasImpl != null) {
			this.myCanvasImpl.drawTo(canvas, 0f, 0f);
		}
	}

	/**
	 * getToolType and getButtonState need API 14.
	 */
	private boolean hasToolType() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@SuppressLint("NewApi")
	private int getToolTypeCompat(MotionEvent motionEvent, int index) {
		if (hasToolType()) {
			return motionEvent.getToolType(index);
		} else {
			// Before API 14, on the device whose Build.HARDWARE equals this value, a contact size
			// of 0.1 or less counts as a stylus; every other pre-14 case counts as a finger.
			if ("flyer".equals(android.os.Build.HARDWARE)) {
				if (motionEvent.getSize(index) <= 0.1f) {
					return MotionEvent.TOOL_TYPE_STYLUS;
				}
			}
			return MotionEvent.TOOL_TYPE_FINGER;
		}
	}

	@SuppressLint("NewApi")
	private int getButtonState(MotionEvent motionEvent, int index) {
		if (hasToolType()) {
			return motionEvent.getButtonState();
		}
		// -1 does not match BUTTON_SECONDARY, so the side-button check is false before API 14.
		return -1;
	}

	/**
	 * Called on the UI thread after an erase: it rebuilds the canvas from the points that are
	 * left, unless a redraw is already running, or blanks it when none are left.
	 */
	private void eraseStroke() {
		isErased = true; // 标记执行了擦除笔画操作，下次按下时重建笔画绘制器
		if (null != write_points) {
			if (write_points.size() > 0) {
				// 重绘除最近写入的笔画之外的笔画点集
				if (!isRedrawState) {
					redrawCanvas(write_points, true);
				}
			} else {
				clearFirstStroke();
			}
		}
	}

	/**
	 * True while an undo or rectangle-erase worker runs; each of them checks it before starting.
	 */
	private boolean isEraseState = false;

	/**
	 * Maps pressure to a stamp radius along a squared curve between min_pen_size and the maximum.
	 * A stylus uses raw pressure divided by pressure_factor; other tools go through the pressure
	 * cooker and get twice the maximum on high-resolution screens. With the default range of 1.331
	 * to 15.975 and a normalized pressure of 0.5, the curve gives 0.25 and a radius of about 4.99.
	 */
	private float getPointRadius(float pressure, int tool) {

		float pressureNorm;
		float max_size = max_pen_size;
		if (tool == MotionEvent.TOOL_TYPE_STYLUS) {
			pressureNorm = pressure / this.pressure_factor;
		} else {
			pressureNorm = mPressureCooker.getAdjustedPressure(pressure);

			if (isHignResolution) {
				max_size = max_pen_size * 2;
			}
		}

		return lerp(min_pen_size, max_size, (float) Math.pow(
				pressureNorm, 2));
	}

	/**
	 * isMultiTouch remembers a multi-pointer gesture until only one pointer remains; inErasureMode
	 * is set by setErasureMode.
	 */
	private boolean isMultiTouch, inErasureMode;

	/**
	 * Entry point for all input. In order, a redraw in progress, multi-touch, the lock, tool
	 * filtering or erase mode, and the bounds check can each end the handling before any point is
	 * created. The remaining DOWN, MOVE and UP events become Points fed to mStroke, with size and
	 * pressure reworked for fingers, and a pen-up schedules auto-save.
	 */
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {

		// canUndo is false during a redraw; the input is consumed so that no point is added to the
		// list being replayed.
		if (!canUndo) {
			return true;
		}

		final int P = event.getPointerCount();
		int action = event.getActionMasked();

		if (DEBUG) {
			Log.d(TAG, "EVENT ACTION : " + action);
			Log.d(TAG, "EVENT POINTEER : " + P);
		}

		// 多点触控结束后的抬起事件，结束当前笔画
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
			// Lifting back to one pointer after a multi-touch gesture ends the current stroke and
			// skips the event.
			if (isMultiTouch && P == 1) {
				isMultiTouch = false;
				if (mStroke != null) {
					mStroke.finish(0);
				}
				return true;
			}
		}

		// P > 1判断既是多点触控
		if (P > 1) {
			// The toast shows once per gesture, and every multi-pointer event is consumed without
			// drawing.
			if (!isMultiTouch) {
				isMultiTouch = true;
				Toast.makeText(context, "不支持多点手写功能！", Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		// 是否锁定视图
		if (isViewLocked) {
			// Remembered so that the first event after unlocking starts a new stroke.
			if (!isHasViewLocked) {
				isHasViewLocked = true;
			}

			return true;
		}

		// 手写操作业务代码
		int event_index = event.getActionIndex();
		int toolType = getToolTypeCompat(event, event_index); // 获取工具类型

		boolean isFinger = (toolType == MotionEvent.TOOL_TYPE_FINGER);

		// 重置
		if (isHasViewLocked) {
			isHasViewLocked = false;

			// A move right after a lock becomes a DOWN, so the point begins a fresh stroke.
			if (action == MotionEvent.ACTION_MOVE) {
				action = MotionEvent.ACTION_DOWN;
			}
		}

		/*** 针对电磁屏幕屏蔽横屏的手写操作接口 ****/

		boolean isSide = false, isPenTounch = false, isEraser = false;
		if (isSupportEbenT7Mode) {
			// 记录用笔侧键处理是否是擦除动作标志符号
			isSide = (getButtonState(event, event_index) == MotionEvent.BUTTON_SECONDARY);
			isPenTounch = (toolType == MotionEvent.TOOL_TYPE_STYLUS && !isSide);
			isEraser = (toolType == MotionEvent.TOOL_TYPE_ERASER);

			// 手指、笔侧键和橡皮擦不进行手写
			if ((!isPenTounch && isFinger) || isSide || isEraser) {
				// The eraser sweeps a rectangle: DOWN seeds it at the touch point, each event
				// stretches it, and on lift the strokes inside are deleted.
				if (isEraser && !mEmpty) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						erase_top = event.getY();
						erase_bottom = event.getY();
						erase_left = event.getX();
						erase_right = event.getX();
					}

					if (event.getY() < erase_top) {
						erase_top = event.getY();
					}
					if (event.getY() > erase_bottom) {
						erase_bottom = event.getY();
					}

					if (event.getX() < erase_left) {
						erase_left = event.getX();
					}
					if (event.getX() > erase_right) {
						erase_right = event.getX();
					}

					// 橡皮擦抬起操作中，擦除笔画
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
						deletePointByRect(erase_top, erase_left, erase_bottom,
								erase_right);
					}
					return true;
				}

				return false;
			}
		} else if (inErasureMode) {

			if (DEBUG) {
				Log.d(TAG, "inErasureMode = " + inErasureMode + ", mEmpty = "
						+ mEmpty);
			}
			if (mEmpty) {
				return true;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				erase_top = event.getY();
				erase_bottom = event.getY();
				erase_left = event.getX();
				erase_right = event.getX();
			}

			if (event.getY() < erase_top) {
				erase_top = event.getY();
			}
			if (event.getY() > erase_bottom) {
				erase_bottom = event.getY();
			}

			if (event.getX() < erase_left) {
				erase_left = event.getX();
			}
			if (event.getX() > erase_right) {
				erase_right = event.getX();
			}

			// 橡皮擦抬起操作中，擦除笔画
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
				if (DEBUG) {
					Log.d(TAG, "deletePointByRect start");
				}

				deletePointByRect(erase_top, erase_left, erase_bottom,
						erase_right);

				if (DEBUG) {
					Log.d(TAG, "deletePointByRect end");
				}
			}
			return true;
		}

		// 如果不是处于设定触屏尺寸处理
		float x = event.getX();
		float y = event.getY();
		float pressure, size;
		boolean isActionUp = action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL;

		//x, y <0，会抛异常
		//canvans宽度、高度产生了变化
		if (x <= 0 || y <= 0 || x >= getWidth() || y >= getHeight()) {
			if (!isActionUp) {
				return false;
			} else {
				canAddToList = false;
			}
		} else {
			canAddToList = true;
		}

		// Any exception inside this block is caught and ignored, and the event is still reported
		// as handled.
		try {

			final int N = event.getHistorySize();
			final long time = event.getEventTime();
			int pointer_index = event.getActionIndex();

			int pointerId = event.getPointerId(pointer_index);

			// Set before any point is plotted, so erase, export and clear see the view as drawn
			// on.
			mEmpty = false;
			isClearState = false; // 设置为false，避免在清空视图的时候不再尽职调用onDrawTo方法

			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_POINTER_DOWN) {

				// 首次进入时创建一个VelcityTracker对象

				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				} else {
					mVelocityTracker.clear();
				}

				// 给VelocityTracker添加MotionEvent对象
				mVelocityTracker.addMovement(event);

			}

			if (action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_POINTER_DOWN
					|| action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_POINTER_UP) {

				int index = event.getActionIndex();
				pressure = event.getPressure(index);
				size = event.getSize(index);
				// A reported pressure of exactly 1.0 turns the size into 0.
				size = getFitSize(size, pressure);
				// flag true halves the speed-derived value for finger DOWN and UP points.
				pressure = getFitPressure(pressure, pointerId, true, isFinger);

				// The first DOWN or UP after an erase replaces the plotter and re-applies the
				// settings, so no interpolation state from before the erase remains.
				if (isErased) {
					isErased = false;
					mStroke = new BrushesPlotter();
					setPenColor(color);
					setPenType(penType);
					setPenSize(maxPenSize);
				}

				// 点事件添加到集合中
				if (canAddToList) {
					mStroke.add(new Point(event.getX(index), event.getY(index),
							size, size + pressure, time, toolType, color,
							action, penType));
				}

				// 自动保存签名操作，有新的触摸事件时先取消已有的定时提交任务
				if (isAutoSaveContent && null != timerTask) {
					timerTask.cancel();
				}

				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_POINTER_UP) {
					// The task waits auto_save_time after the lift. It then crops the drawn box
					// plus the adjustive_value margin from the drawing cache, sends it to
					// main_handler, posts CLEARCANVAS and cancels itself, so it runs once despite
					// the repeat period.
					mStroke.finish(time);

					if (isAutoSaveContent) {

						timerTask = new TimerTask() {
							@Override
							public void run() {
								Message message = new Message();
								message.what = MSG_WHAT_AUTOSAVECONTENT;

								// 开始裁剪RectF区域
								Bitmap data_bmp = exportToBitmapArea(getAdjustiveCoordinatesRect(adjustive_value));

								Bundle data = new Bundle();
								data.putParcelable("bitmap", data_bmp);
								message.setData(data);
								main_handler.sendMessage(message);

								// 防止保存成功时，重新绘制画板时消失的画笔内容
								setDrawingCacheEnabled(false);
								invalidateHandler
										.sendEmptyMessage(CLEARCANVAS);

								timerTask.cancel();
							}
						};
						timer.schedule(timerTask, auto_save_time,
								auto_save_time);
					}

				}
			}

			/*** 处理手指滑动事，设置确定笔宽的压感值 **/
			else if (action == MotionEvent.ACTION_MOVE) {

				// Velocity in pixels per second (units of 1000 ms), read by getFitPressure for
				// finger width.
				mVelocityTracker.addMovement(event);

				mVelocityTracker.computeCurrentVelocity(1000);

				if (isAutoSaveContent && null != timerTask) {
					timerTask.cancel();
				}

				// Historical samples come first, in time order, then the current one, so the
				// stroke follows the path between frames; P is 1 here because multi-pointer events
				// returned earlier.
				for (int i = 0; i < N; i++) {
					for (int j = 0; j < P; j++) {
						pressure = event.getHistoricalPressure(j, i);
						size = event.getHistoricalSize(j, i);
						size = getFitSize(size, pressure);
						pressure = getFitPressure(pressure, pointerId, false,
								isFinger);
						mStroke.add(new Point(event.getHistoricalX(j, i),
								event.getHistoricalY(j, i), size, size
										+ pressure, event
										.getHistoricalEventTime(i),
								getToolTypeCompat(event, j), color, action,
								penType));
					}
				}

				for (int j = 0; j < P; j++) {
					pressure = event.getPressure(j);
					size = event.getSize(j);
					size = getFitSize(size, pressure);
					pressure = getFitPressure(pressure, pointerId, false,
							isFinger);
					mStroke.add(new Point(event.getX(j), event.getY(j), size,
							size + pressure, time, getToolTypeCompat(event, j),
							color, action, penType));
				}

			}

			// 处理手指抬起事件
			if (action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_UP) {
				// The tracker is recycled at each stroke end, and the next DOWN obtains a new one.
				for (int j = 0; j < P; j++) {
					mStroke.finish(time);
				}

				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}

		} catch (Exception e) {
		}

		return true;
	}// end method

	/**
	 * 根据选中的区域进行擦除笔画操作
	 */
	private void deletePointByRect(final float erase_top,
            final float erase_left, final float erase_bottom,
            final float erase_right) {

		// Deletes each stroke that has at least one recorded point inside the rectangle, on a
		// worker thread while the view is locked. Strokes are found the same way undo finds them,
		// and scanning resumes after each one. Matching strokes go into del_list whole, and with
		// vector output on their text is regenerated and cut out of vertor_info_str. The result
		// reaches the UI thread as ERASEPOINTFINISHED.
		if (!isEraseState) {
			new Thread(new Runnable() {
				public void run() {
					LinkedList<Point> del_list;
					Point[] points = null;
					int point_index;
					Point point;

					if (write_points.size() > 0) {
						// 设置开启处于擦除状态的标识为true
						isEraseState = true;

						// 锁定视图
						lockView();
					} else {
						return;
					}

					del_list = new LinkedList<Point>();

					// point类型转为Point[]
					points = write_points.toArray(new Point[write_points.size()]);
					for (int i = 0; i < write_points.size(); i++) {

						// 如果已经处于整个MyCanvasLite清零状态，则视图应该恢复初始化状态
						if (mEmpty) {
							// 设置关闭处于擦除状态的标识为false
							isEraseState = false;

							// 解锁视图
							unLockView();
							return;
						}

						point_index = i;
						point = points[point_index];

						int state = point.getState();

						if (state == MY_ACTION_UP_STATE && !indexOfUpState) {
							up_point_index = i; // 获取一個完整笔画的上面一個除i点序号
							indexOfUpState = true;
						}

						if ((state == MotionEvent.ACTION_DOWN || state == MotionEvent.ACTION_POINTER_DOWN)
								&& !indexOfDownState) {
							down_point_index = i; // 获取一個完整笔画的下面一個除i点序号
							indexOfDownState = true;
						}

						if (DEBUG) {
							Log.v(TAG, "up_point_index =  " + up_point_index
									+ ", down_point_index = "
									+ down_point_index);
						}

						if (up_point_index != -1 && down_point_index != -1) {
							for (int j = up_point_index; j < down_point_index + 1; j++) {

								if (DEBUG) {
									Log.v(TAG, "1111111111");
								}

								// Guards against the list having shrunk since the snapshot was
								// taken.
								if (j >= 0 && j < write_points.size()) {

									point = points[j];
									if (DEBUG) {
										Log.v(TAG, "point X = " + point.getX()
												+ ", Y = " + point.getY());
										Log.v(TAG, "erase_left = "
												+ erase_left
												+ ", erase_right = "
												+ erase_right);
										Log.v(TAG, "erase_top = " + erase_top
												+ ", erase_bottom = "
												+ erase_bottom);
									}

									// The test uses point centers and is inclusive on all four
									// edges; the stamp radius is not considered.
									if (point.getX() >= erase_left
											&& point.getX() <= erase_right
											&& point.getY() >= erase_top
											&& point.getY() <= erase_bottom) {

										if (DEBUG) {
											Log.v(TAG, "222222222222");
										}

										if (down_point_index + 1 <= write_points
												.size()) {

											del_list.addAll(
													0,
													write_points
															.subList(
																	up_point_index,
																	down_point_index + 1));

											if (DEBUG) {
												Log.v(TAG, "del_list size =  "
														+ del_list.size());
											}

											// ---------获取矢量数据---------Start
											// 处理PDF矢量数据，针对重复满足条件的矢量操作点
											if (isSetVectorParam) {
												StringBuffer del_vertor_info = new StringBuffer(
														"");
												LinkedList<Point> temp_list = new LinkedList<Point>();
												temp_list
														.addAll(0,
																write_points
																		.subList(
																				up_point_index,
																				down_point_index + 1));
												if (temp_list.size() > 0) {
													for (int k = temp_list
															.size() - 1; k >= 0; k--) {
														setVertorInfoByPoint(
																temp_list
																		.get(k),
																del_vertor_info);
													}
												}

												// ---------获取矢量数据---------End
												// 从矢量数据中删除对应的内容记录

												if (!TextUtils
														.isEmpty(del_vertor_info)) {
													// replace removes every occurrence of that text, not
													// only the first.
													int del_vector_index = vertor_info_str
															.indexOf(del_vertor_info
																	.toString());
													if (del_vector_index != -1) {
														vertor_info_str = new StringBuffer(
																vertor_info_str
																		.toString()
																		.replace(
																				del_vertor_info,
																				""));
													}
												}
											}
										}

										// One hit is enough to take the whole stroke.
										break;
									} // end if
								} // if (j >= 0 && j < write_points.size( ))
							}
							
							// 还原部分预制值
							resetIndexState();
						}
					}

					// 获取擦除多余笔画结束
					unLockView();

					// 设置关闭处于擦除状态的标识为false
					isEraseState = false;

					// 手动发送消息处理擦除多余笔画事件
					Message msg = new Message();
					msg.what = ERASEPOINTFINISHED;
					msg.obj = del_list;
					invalidateHandler.sendMessage(msg);

				}// end run
			}).start();
		}// end if
	}// end method

	/**
	 * For fingers, pressure is replaced by drawing speed: the tracker velocity is clamped to
	 * 500..12000 px/s and mapped by (100 - v/120) / 100. So 500 gives about 0.958, 6000 gives 0.5
	 * and 12000 gives 0, and faster strokes read as lighter. flag halves the result for DOWN and
	 * UP points. Other tools keep their reported pressure.
	 */
	private float getFitPressure(float pressure, int pointerId, boolean flag,
			boolean isFinger) {
		if (isFinger) {
			pressure = (float) Math.sqrt(Math.pow(
					mVelocityTracker.getXVelocity(pointerId), 2)
					+ Math.pow(mVelocityTracker.getYVelocity(pointerId), 2));
			if (DEBUG) {
				Log.v(TAG, "getFitPressure be called , velocity pressure is "
						+ pressure);
			}
			if (pressure < 500) {
				pressure = 500;
			} else if (pressure > 12000) {
				pressure = 12000;
			}
			pressure = (100f - pressure / 120) / 100f;

			if (flag) {
				pressure = pressure / 2;
			}
		}

		if (DEBUG) {
			Log.v(TAG, "getFitPressure be called , return pressure is "
					+ pressure);
		}

		return pressure;
	}

	/**
	 * A reported pressure of exactly 1.0 yields size 0; any other pressure keeps the raw size.
	 */
	private float getFitSize(float size, float initPressure) {

		if (DEBUG) {
			Log.v(TAG, "getFitSize be called , initPressure is " + initPressure
					+ ",and size is " + size);
		}
		if (initPressure == 1.0) {
			return 0;
		}
		return size;
	}

	/**
	 * Divisor for stylus pressure in getPointRadius; a pen reporting up to 2.0, with a factor of
	 * 2.0, maps to 0..1.
	 */
	private float pressure_factor = 1.0f;

	// 小范围里面的插值
	private float lerp(float a, float b, float f) {
		// f of 0 gives a and f of 1 gives b; 0.25 between 2 and 10 gives 4.
		return a + f * (b - a);
	}

	// //////////////////////////////////////////////////////////
	// PUBLIC
	// //////////////////////////////////////////////////////////
	public Bitmap exportToBitmap(boolean isCut, Bitmap.CompressFormat format,
			boolean bgWhite) {

		// Renders the view into its drawing cache and returns it, optionally cropped to the ink by
		// cutImage. For JPEG, which has no alpha, the image is copied onto a new bitmap, on white
		// when bgWhite is set, and the cache is switched off before returning. Other formats
		// return the cache bitmap or its crop directly.
		Bitmap bmp = null;
		setDrawingCacheEnabled(true);
		buildDrawingCache(true);

		bmp = getDrawingCache(true);
		Bitmap newBitmap = null;

		if (bmp != null) {
			// 裁剪图片大小
			if (isCut)
				bmp = cutImage(bmp);

			if (bmp != null && format.equals(Bitmap.CompressFormat.JPEG)) {
				// 创建输出的Bitmap
				newBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
						bmp.getConfig());

				// 创建画布，并加载Bitmap进行处理
				Canvas canvas = new Canvas(newBitmap);

				// 填充背景
				if (bgWhite)
					canvas.drawColor(Color.WHITE);

				// 绘制视图内容
				canvas.drawBitmap(bmp, 0, 0, null);

				// 关闭图片生成缓存
				setDrawingCacheEnabled(false);

				return newBitmap;
			}
		}
		return bmp;
	}

	/**
	 * Replaces the canvas with a blank one of the given size; point lists and undo history are
	 * kept, so the view shows nothing until something is drawn or replayed.
	 */
	public void reset(int w, int h) {

		mW = w;
		mH = h;

		this.myCanvasImpl = new MyCanvasImpl(w, h);
	}

	/**
	 * Crops a bitmap to its non-transparent pixels, scanning columns and rows inward from each
	 * side. left and top end on the last fully transparent column or row before the ink, so one
	 * transparent margin stays on those sides. Ink in columns 5..90 of a 100-wide image gives left
	 * 4 and right 91, a crop from column 4 with width 87. Returns null for an empty bitmap or one
	 * with no ink.
	 */
	private static Bitmap cutImage(Bitmap bitmap) {

		if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}

		int left = 0;
		int right = bitmap.getWidth() - 1;
		int top = 0;
		int bottom = bitmap.getHeight() - 1;

		for (int i = 0; i < bitmap.getWidth(); i++) {

			int pix = 0;

			for (int j = 0; j < bitmap.getHeight(); j++) {

				if (bitmap.getPixel(i, j) != Color.TRANSPARENT) {
					pix = bitmap.getPixel(i, j);
					break;
				}
			}

			// Color.TRANSPARENT is 0, so any non-zero pixel counts as ink.
			if (pix != 0) {
				break;
			}

			left = i;
		}

		for (int i = 0; i < bitmap.getHeight(); i++) {

			int pix = 0;

			for (int j = 0; j < bitmap.getWidth(); j++) {
				if (bitmap.getPixel(j, i) != Color.TRANSPARENT) {
					pix = bitmap.getPixel(j, i);
					break;
				}
			}

			if (pix != 0) {
				break;
			}
			top = i;
		}

		for (int i = bitmap.getWidth() - 1; i >= 0; i--) {

			int pix = 0;

			for (int j = 0; j < bitmap.getHeight(); j++) {

				if (bitmap.getPixel(i, j) != Color.TRANSPARENT) {
					pix = bitmap.getPixel(i, j);
					break;
				}
			}

			if (pix != 0) {
				break;
			}

			right = i;
		}

		for (int i = bitmap.getHeight() - 1; i >= 0; i--) {

			int pix = 0;

			for (int j = 0; j < bitmap.getWidth(); j++) {
				if (bitmap.getPixel(j, i) != Color.TRANSPARENT) {
					pix = bitmap.getPixel(j, i);
					break;
				}
			}

			if (pix != 0) {
				break;
			}
			bottom = i;
		}

		if (right - left <= 0 || bottom - top <= 0) {
			return null;
		}

		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}

	/**
	 * Draws a stroke as a chain of stamps between successive samples and records the stamped
	 * points; an mLastR below 0 means that no sample of the current stroke has been drawn yet.
	 */
	private class SmoothStroker {

		private float mLastX = 0f, mLastY = 0f, mLastLen = 0f, mLastR = -1f;
		private float[] mTan = new float[2];

		public SmoothStroker() {

			// Anti-aliasing and bitmap filtering smooth the scaled brush and pencil stamps.
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);
		}// end constructor

		private Paint mPaint;

		private int mPenColor, mPenType;
		/**
		 * Alpha for colored ink, chosen by setPenType.
		 */
		private int alpha = 255;

		/**
		 * A transparent color erases: DST_OUT removes existing pixels where the stamp lands. Any
		 * other color paints black through a SRC_ATOP color filter, which tints the stamp to the
		 * pen color while keeping the stamp's own alpha shape, at the pen type's alpha.
		 */
		public void setPenColor(int color) {
			mPenColor = color;

			if (color == Color.TRANSPARENT) { // 透明色作为擦除

				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				mPaint.setColor(Color.BLACK);

			} else { // color ink

				mPaint.setXfermode(null);
				mPaint.setColor(Color.BLACK);
				mPaint.setAlpha(alpha);
				mPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			}
		}

		/**
		 * Water pen 16, brush 120, pencil and ball pen 255, while other values keep the previous
		 * alpha; the color is re-applied so that the new alpha reaches the paint.
		 */
		public void setPenType(int type) {
			mPenType = type;
			switch (type) {
				case TYPE_WATERPEN: {
					alpha = 16;
					break;
				}
				case TYPE_PENCIL: {
					alpha = 255;
					break;
				}
				case TYPE_BRUSHPEN: {
					alpha = 120;
					break;
				}
				case TYPE_BALLPEN: {
					alpha = 255;
					break;
				}
			}
			setPenColor(mPenColor);
		}

		/**
		 * Marks the next strokeTo as the first sample of a new stroke.
		 */
		public void reset() {
			this.mTan[0] = this.mTan[1] = mLastX = mLastY = 0f;
			mLastR = -1;
		}

		final float dist(float x0, float y0, float x1, float y1) {
			x1 -= x0;
			y1 -= y0;
			return (float) Math.sqrt(x1 * x1 + y1 * y1);
		}

		/**
		 * Stores a copy at the head of write_points; a non-normal point is first marked
		 * MY_ACTION_UP_STATE, on the caller's object as well. Then the listener is told, vector
		 * text is appended, and the bounding box grows to include the point's disk.
		 */
		void addStrokePoint(boolean nomalAction, Point point) {

			Point add_point = null;

			if (nomalAction) {
				add_point = new Point(point);
				write_points.add(0, add_point);
			} else {
				point.setState(MY_ACTION_UP_STATE);
				add_point = new Point(point);
				write_points.add(0, add_point);
			}

			// 处理监听Point事件时候传递数据
			if (null != onDrawListener) {
				onDrawListener.setOnDrawListener(add_point);
			}

			// 插入写入记录
			if (isSetVectorParam) {
				setVertorInfoByPoint(add_point, vertor_info_str);
			}

			// 获取一個笔画的上下左右节点坐标信息，以完成截屏操作
			if (firstSetCoordinatesInfo) {
				top = add_point.getY() - add_point.getRadius();
				bottom = add_point.getY() + add_point.getRadius();
				left = add_point.getX() - add_point.getRadius();
				right = add_point.getX() + add_point.getRadius();
				firstSetCoordinatesInfo = false;
			}

			if (add_point.getY() - add_point.getRadius() < top) {
				top = add_point.getY() - add_point.getRadius();
			}

			if (add_point.getY() + add_point.getRadius() > bottom) {
				bottom = add_point.getY() + add_point.getRadius();
			}

			if (add_point.getX() - add_point.getRadius() < left) {
				left = add_point.getX() - add_point.getRadius();
			}

			if (add_point.getX() + add_point.getRadius() > right) {
				right = add_point.getX() + add_point.getRadius();
			}

		}

		/**
		 * Applies the point's own type and color before stamping, since replayed points may carry
		 * other settings than the current pen. Brush and pencil stretch their bitmap into the 2r
		 * square, the water pen fills that square, and other types draw a circle; a missing bitmap
		 * draws nothing. The square is then added to dirty.
		 */
		final void drawStrokePoint(CanvasLite c, float x, float y, float r,
				int color, int penType, RectF dirty) {
			setPenType(penType);
			setPenColor(color);
			Bitmap tempBmp = null;
			switch (penType) {
			case TYPE_BRUSHPEN:
				pen_rectF.set(x - r, y - r, x + r, y + r);
				tempBmp = brush_bitmap;
				if (null != tempBmp) {
					pen_type_rect = new Rect(0, 0, tempBmp.getWidth(),
							tempBmp.getHeight());
					c.drawBitmap(tempBmp, pen_type_rect, pen_rectF, mPaint);
				}
				break;
			case TYPE_PENCIL:
				pen_rectF.set(x - r, y - r, x + r, y + r);
				tempBmp = pencil_bitmap;
				if (null != tempBmp) {
					pen_type_rect = new Rect(0, 0, tempBmp.getWidth(),
							tempBmp.getHeight());
					c.drawBitmap(tempBmp, pen_type_rect, pen_rectF, mPaint);
				}
				break;
			case TYPE_WATERPEN:
				c.drawRect(x - r, y - r, x + r, y + r, mPaint);
				break;
			default:
				c.drawCircle(x, y, r, mPaint);
			}

			dirty.union(x - r, y - r, x + r, y + r);

		}

		/**
		 * Reused dirty rectangle, so the RectF that strokeTo returns is overwritten by the next
		 * call.
		 */
		private final RectF tmpDirtyRectF = new RectF();

		/**
		 * The first sample of a stroke is recorded and stamped as it is. Later samples are joined
		 * to the previous one by stamps every d along the line, with radius and position
		 * interpolated by frac. Interpolated points are recorded when the change passes
		 * acceptable_param, and on a stroke's final segment, where each is marked as an up marker.
		 * The sample then becomes the new previous one.
		 */
		public RectF strokeTo(CanvasLite c, float x, float y, float r,
				int color, int penType, boolean isNormalAction, Point point) {
			final RectF rectF = tmpDirtyRectF;
			rectF.setEmpty();

			if (mLastR < 0) {
				addStrokePoint(isNormalAction, new Point(point));

				drawStrokePoint(c, x, y, r, color, penType, rectF);
			} else {
				mLastLen = dist(this.mLastX, this.mLastY, x, y);

				for (float d = 0f; d <= mLastLen;) {

					final float frac = d == 0 ? 0 : d / mLastLen;

					final float ri = lerp(mLastR, r, frac);
					final float xi = lerp(mLastX, x, frac);
					final float yi = lerp(mLastY, y, frac);

					// The caller's point serves as scratch for each interpolated position before
					// it is copied.
					point.setX(xi);
					point.setY(yi);
					point.setRadius(ri);

					if (!isNormalAction) {
						point.setState(MY_ACTION_UP_STATE);
					}

					if ((Math.abs(r - mLastR) > acceptable_param
							|| Math.abs(x - mLastX) > acceptable_param
							|| Math.abs(y - mLastY) > acceptable_param || !isNormalAction)) {
						Point add_point = new Point(point);
						addStrokePoint(isNormalAction, add_point);
					}

					drawStrokePoint(c, xi, yi, ri, color, penType, rectF);

					{
						// 笔画控制参数
						final float MIN = 1 * density; // 最小的笔画像素
						// At density 2 the step is 2 px up to radius 16; at radius 26 it is
						// sqrt(0.1 * 100 + 2), about 3.46, so larger stamps are spaced further
						// apart.
						final float THRESH = 16; // 笔触半径达到需要平滑的拐点
						final float SLOPE = 0.1f; // 拐点后会线性递增一定采样点数

						// 优化算法 start
						if (ri <= THRESH)
							d += MIN;
						else {
							d = (float) (d + Math.sqrt(SLOPE
									* Math.pow(ri - THRESH, 2) + MIN));// 步长 = sqrt(m+0.1(r-t)^2)
						}
						// 优化算法 end
					}
				}
			}

			mLastX = x;
			mLastY = y;
			mLastR = r;

			return rectF;
		}// end method smoothStroker
	}// end class

	/**
	 * Path from raw touch points to strokes: add hands points to the SpotFilter created with this
	 * plotter, plot receives points back and stamps them, and finish closes the stroke.
	 */
	private class BrushesPlotter implements Plotter {
		private SpotFilter spotFilter = new SpotFilter(this);
		private SmoothStroker smoothStroker;

		public BrushesPlotter() {
			smoothStroker = new SmoothStroker();
		}

		@Override
		public void plot(Point point, boolean nomalAction) {

			// The radius from getPointRadius is divided by density and stored on the point; 4.99
			// at density 2, for example, gives about 2.5.
			float radius = getPointRadius(point.getPressure(), point.getTool())
					/ density;
			point.setRadius(radius);

			// A normal point whose disk crosses any view edge is skipped, while a stroke-end point
			// is drawn regardless.
			float point_top = point.getY() - point.getRadius();
			float point_bottom = point.getY() + point.getRadius();
			float point_left = point.getX() - point.getRadius();
			float point_right = point.getX() + point.getRadius();

			// 超出视图范围的普通点不绘制
			if ((point_top < 0 || point_left < 0
					|| point_right > getWidth() || point_bottom > getHeight())
					&& nomalAction) {

			} else {

				smoothStroker.strokeTo(myCanvasImpl, point.getX(),
						point.getY(), point.getRadius(), point.getColor(),
						point.getPenType(), nomalAction, point);

				// Invalidated after each plotted point, so onDraw shows the stroke while it is
				// being written.
				invalidate();
			}
		}

		public void setPenColor(int color) {
			smoothStroker.setPenColor(color);
		}

		/**
		 * The stroker is reset after the filter finishes, so anything plotted during
		 * spotFilter.finish still joins the current stroke.
		 */
		public void finish(long time) {
			spotFilter.finish();
			smoothStroker.reset();
		}

		public void add(Point point) {
			spotFilter.add(point);
		}

		public void setPenType(int shape) {
			smoothStroker.setPenType(shape);
		}
	}

	public void setPressureFactor(float pressureFactor) {
		this.pressure_factor = pressureFactor;
	}

	/**
	 * Enables vector output and sets the page-to-view scale along the aligned side; an actWidth of
	 * 595 on a viewWidth of 1190 gives 0.5. A null argument leaves the previous settings in place.
	 */
	public void setVectorParam(VectorInfo vectorInfo) {
		if (null != vectorInfo) {
			isSetVectorParam = true; // 标记是否需要开启矢量操作功能
			this.vectorInfo = vectorInfo;

			// 初始化获取PDF图片坐标和Viewer坐标比例
			if (vectorInfo.isPageAlign_WIDTH()) {
				this.vectorInfo.setScale(vectorInfo.getActWidth()
						/ vectorInfo.getViewWidth());
			} else {
				this.vectorInfo.setScale(vectorInfo.getActHeight()
						/ vectorInfo.getViewHeight());
			}
		}// end if
	}// end method

	/**
	 * Returns the text recorded since the last call and starts a new buffer.
	 */
	public String getVertorInfoByPoint() {
		String vector_str = vertor_info_str.toString();
		vertor_info_str = new StringBuffer("");
		return vector_str;
	}

	/**
	 * Set by setVectorParam; it gates vector text in addStrokePoint and in rectangle erase.
	 */
	private boolean isSetVectorParam = false;

	/**
	 * 根据Point集合封装PDF矢量图像
	 * 
	 * @param vector_point
	 */
	private void setVertorInfoByPoint(Point vector_point,
            StringBuffer return_info) {

		// Appends the PDF text for one recorded point: a DOWN point opens a state with its color,
		// an up marker closes it with Q, and any other point draws a segment from
		// prev_vector_point. Coordinates are divided by the image zoom and zoomFactor, then
		// multiplied by the page scale, so x 200 with zoom 1, zoomFactor 2 and scale 0.5 becomes
		// 50. The width takes the segment's starting radius through the same chain.
		if (null != vectorInfo) {// 处理矢量数据

			// --------------------------矢量操作转向代码--------------------------Start
			float first_normal_point_x, first_normal_point_y, second_normal_point_x, second_normal_point_y, first_pdf_point_x, first_pdf_point_y, second_pdf_point_x, second_pdf_point_y;

			// 矢量代码控制笔尖move事件
			if (vector_point.getState() == MotionEvent.ACTION_DOWN
					|| vector_point.getState() == MotionEvent.ACTION_POINTER_DOWN) {
				int color = vector_point.getColor();
				float r = Color.red(color) / 255f, g = Color
						.green(color) / 255f, b = Color.blue(color) / 255f;

				return_info.append("q \n").append(r).append(" ").append(g)
						.append(" ").append(b).append(" RG \n")
						.append("1 j 1 J \n");

				// keep current point
				prev_vector_point = vector_point;
			} else if (vector_point.getState() == MY_ACTION_UP_STATE) {
				// /*** 添加笔画提起抬起矢量命令PDF接口 ***/
				return_info.append("Q \n");
			} else {
				/*** 计算按照PDF真实大小PDF矢量缩放倍数imgwebzoom、真实尺寸imgoriginalwidth、Pdf文件缩放倍数scale的缩放规律，进行放大 ***/

				first_normal_point_x = (prev_vector_point.getX()
						/ vectorInfo.getVector_imagezoom() / vectorInfo
							.getZoomFactor());
				first_normal_point_y = (prev_vector_point.getY()
						/ vectorInfo.getVector_imagezoom() / vectorInfo
							.getZoomFactor());
				second_normal_point_x = vector_point.getX()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();
				second_normal_point_y = vector_point.getY()
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor();

				first_pdf_point_x = first_normal_point_x
						* vectorInfo.getScale();
				first_pdf_point_y = first_normal_point_y
						* vectorInfo.getScale();
				second_pdf_point_x = (second_normal_point_x * vectorInfo
						.getScale());
				second_pdf_point_y = (second_normal_point_y * vectorInfo
						.getScale());

				float first_point_width = prev_vector_point.getRadius() * 2
						/ vectorInfo.getVector_imagezoom()
						/ vectorInfo.getZoomFactor() * vectorInfo.getScale();

				/*** 添加笔画矢量命令PDF接口 ***/
				switch (vectorInfo.getRotate()) {

				// Rotation 0 flips y by the page height; 90 swaps x and y; 180 mirrors x by the
				// page width; 270 flips y by the height and mirrors x by the width, writing them
				// swapped.
				case 0:
					return_info.append(first_point_width).append(" w \n")
							.append(first_pdf_point_x).append(" ")
							.append((vectorInfo.getActHeight() - first_pdf_point_y)).append(" m \n")
							.append(second_pdf_point_x).append(" ")
							.append((vectorInfo.getActHeight() - second_pdf_point_y)).append(" l \n")
							.append("S f \n");
					break;
				case 90:
					return_info.append(first_point_width).append(" w \n")
							.append(first_pdf_point_y).append(" ")
							.append(first_pdf_point_x).append(" m \n")
							.append(second_pdf_point_y).append(" ")
							.append(second_pdf_point_x).append(" l \n")
							.append("S f \n");
					break;
				case 180:
					return_info.append(first_point_width).append(" w \n")
							.append((vectorInfo.getActWidth() - first_pdf_point_x)).append(" ")
							.append(first_pdf_point_y).append(" m \n")
							.append((vectorInfo.getActWidth() - second_pdf_point_x)).append(" ")
							.append(second_pdf_point_y).append(" l \n")
							.append("S f \n");
					break;
				case 270:
					return_info.append(first_point_width).append(" w \n")
							.append((vectorInfo.getActHeight() - first_pdf_point_y)).append(" ")
							.append((vectorInfo.getActWidth() - first_pdf_point_x)).append(" m \n")
							.append((vectorInfo.getActHeight() - second_pdf_point_y)).append(" ")
							.append((vectorInfo.getActWidth() - second_pdf_point_x)).append(" l \n")
							.append("S f \n");
					break;
				}

				// keep current point
				prev_vector_point = vector_point;
			}
			// --------------------------矢量操作转向代码--------------------------Ended
		}
	}

	/**
	 * Receives each point as SmoothStroker records it; setting a listener also makes redrawPoint
	 * store scroll offsets for incoming points.
	 */
	public interface OnDrawListener {
		public void setOnDrawListener(Point point);
	}

	private OnDrawListener onDrawListener;

	public void setOnDrawListener(OnDrawListener onDrawListener) {
		this.onDrawListener = onDrawListener;
	}// end method

	// 获取签名的四级节点坐标
	public RectF getCoordinatesRect() {
		// Raw bounding box, which can extend past the view edges.
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Widens the bounding box by adjustive_value on every side and clamps it to the view; a left
	 * of 5 with a margin of 10 becomes 0.
	 */
	public RectF getAdjustiveCoordinatesRect(float adjustive_value) {
		float new_left = left - adjustive_value;
		float new_top = top - adjustive_value;
		float new_right = right + adjustive_value;
		float new_bottom = bottom + adjustive_value;

		if (new_left < 0) {
			new_left = 0;
		}

		if (new_top < 0) {
			new_top = 0;
		}

		if (new_right > getWidth()) {
			new_right = getWidth();
		}

		if (new_bottom > getHeight()) {
			new_bottom = getHeight();
		}

		return new RectF(new_left, new_top, new_right, new_bottom);
	}

	public void setAdjustiveValue(float adjustive_value) {
		this.adjustive_value = adjustive_value;
	}

	/**
	 * Crops the drawing cache to rect, truncating its edges to ints. Bitmap.createBitmap throws
	 * when the rectangle leaves the bitmap, so the auto-save path passes the clamped box from
	 * getAdjustiveCoordinatesRect.
	 */
	public Bitmap exportToBitmapArea(RectF rect) {

		Bitmap area_bmp = null;

		// 开启视图缓存
		setDrawingCacheEnabled(true);
		buildDrawingCache(true);

		// 截取视图关键位置矩形范围签名
		area_bmp = Bitmap.createBitmap(getDrawingCache(true), (int) rect.left,
				(int) rect.top, (int) rect.width(), (int) rect.height());

		setDrawingCacheEnabled(false); // 防止保存成功时，重新绘制画板时消失的画笔内容

		return area_bmp;
	}

	// 设置是否需要开启擦除模式。true：开启，false：关闭
	public void setErasureMode(boolean mode) {
		// Outside the special screen mode, true turns every single-pointer touch into rectangle
		// erasing.
		inErasureMode = mode;
	}
}// class
