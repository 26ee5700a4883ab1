package dalrotix.nemonicscan.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrotix.nemonicscan.R;

/**
 * Camera View 전체 화면에 생성되는 Overlay View
 *
 */
public class CameraOverlayView extends FrameLayout {
	private CameraOverlayView self;
	private Context context;
	private int strokeWidth;

	// Corners
	private View topLeftCorner;
	private View topRightCorner;
	private View bottomLeftCorner;
	private View bottomRightCorner;

	// Paint
	private Paint paint;
	private int orientation = 90; // default
	private boolean memoSize = true;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CameraOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initCorners();
	}

	/**
	 * Corner View 만들기
	 * 
	 * @param x x 좌표
	 * @param y y 좌표
	 * 
	 * @return 모서리 View
	 */
	private View createCornerView(int x, int y) {
		// The view only holds a coordinate; its x and y are read back as a corner.
		View ret = new View(context);
		ret.setX(x);
		ret.setY(y);

		return ret;
	}

	/**
	 * Paint 객체 업데이트
	 */
	private void updatePaintStroke() {
		if (paint == null) {
			paint = new Paint();
		}

		// The paint may still carry the CLEAR mode from resetPaintToClear; removing it keeps the
		// border from erasing pixels.
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);

		strokeWidth = (int) context.getResources().getDimension(R.dimen.activity_camera_capture_border_line_width);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(context.getResources().getColor(R.color.scan_common_mango_sub));
	}

	/** Paint 객체 클리어 */
	private void resetPaintToClear() {
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // 그리는 영역을 투명하게 지움
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Initialize corners and add to view
	 * 모서리는 0, 1, 2, 3 순으로 각각 좌상, 우상, 좌하, 우하
	 */
	private void initCorners() {
		self = this;
		topLeftCorner = createCornerView(0, 0);
		// getWidth and getHeight are still 0 before layout, so all four corners start at (0,0).
		topRightCorner = createCornerView(this.getWidth(), 0);
		bottomLeftCorner = createCornerView(0, this.getHeight());
		bottomRightCorner = createCornerView(this.getWidth(), this.getHeight());

		addView(topLeftCorner);
		addView(topRightCorner);
		addView(bottomLeftCorner);
		addView(bottomRightCorner);

		resetPaintToClear();
	}

	/**
	 * 모서리 좌표 설정
	 * 
	 * @param newPoints map of corner Index(0~3) : Points
	 */
	private void setPointsCoordinates(Map<Integer, PointF> newPoints) {
		topLeftCorner.setX(newPoints.get(0).x);
		topLeftCorner.setY(newPoints.get(0).y);
		topRightCorner.setX(newPoints.get(1).x);
		topRightCorner.setY(newPoints.get(1).y);
		bottomLeftCorner.setX(newPoints.get(2).x);
		bottomLeftCorner.setY(newPoints.get(2).y);
		bottomRightCorner.setX(newPoints.get(3).x);
		bottomRightCorner.setY(newPoints.get(3).y);
	}

	/**
	 * 모서리 인덱스 분류
	 * Corner indices by row (the two highest points on top) and by x within each row
	 * 
	 * @return map of corner Index(0~3) : Points
	 */
	public Map<Integer, PointF> classifyPointsByQuadrant(List<PointF> currPoints) {
		// An empty list yields an empty map.
		Map<Integer, PointF> retMaps = new HashMap<>();
		// 모서리는 0~3 순서. Every corner gets its own key, for a tilted or skewed quadrilateral
		// too. For example, (0,0),(100,0),(0,50),(100,50) give keys 0,1,2,3.
		List<PointF> byHeight = new ArrayList<>(currPoints);
		Collections.sort(byHeight, (first, second) -> Float.compare(first.y, second.y));
		for (int index = 0; index + 1 < byHeight.size(); index += 2) {
			PointF first = byHeight.get(index);
			PointF second = byHeight.get(index + 1);
			boolean firstLeft = first.x <= second.x;
			retMaps.put(index, firstLeft ? first : second);
			retMaps.put(index + 1, firstLeft ? second : first);
		}
		return retMaps;
	}

	/**
	 * 그리기 발생
	 * 
	 * @param canvas Canvas 모서리 좌표를 바탕으로 사각형을 그립니다
	 */

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Runs after super.dispatchDraw, so the cleared window and border sit above child views.
		// Only the top-left and bottom-right corners define the rectangle.
		resetPaintToClear();
		canvas.drawRect(topLeftCorner.getX(), topLeftCorner.getY(),
				bottomRightCorner.getX(), bottomRightCorner.getY(),
				paint);

		updatePaintStroke();
		canvas.drawRect(topLeftCorner.getX(), topLeftCorner.getY(),
				bottomRightCorner.getX(), bottomRightCorner.getY(),
				paint);
	}

	/** 모서리 좌표 반환 */
	public Map<Integer, PointF> getPoints() {
		List<PointF> points = new ArrayList<PointF>();

		points.add(new PointF(topLeftCorner.getX(), topLeftCorner.getY()));
		points.add(new PointF(topRightCorner.getX(), topRightCorner.getY()));
		points.add(new PointF(bottomLeftCorner.getX(), bottomLeftCorner.getY()));
		points.add(new PointF(bottomRightCorner.getX(), bottomRightCorner.getY()));

		// Re-sorted so keys follow position, not which corner view holds the point.
		return classifyPointsByQuadrant(points);
	}

	/**
	 * 모서리 좌표 설정
	 * 
	 * @param newPoints 새로운 모서리 좌표
	 * */
	public void setPoints(Map<Integer, PointF> newPoints) {
		// Maps without exactly four entries are ignored; keys 0 to 3 are read.
		if (newPoints.size() == 4) {
			setPointsCoordinates(newPoints);
		}
	}

	@Override
	protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
		super.attachViewToParent(child, index, params);
	}

	public void setMemoSize(boolean memoSize) {
		this.memoSize = memoSize;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
