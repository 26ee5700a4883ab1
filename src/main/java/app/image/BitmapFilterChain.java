package app.image;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 비트맵 필터 체인
 * 
 * 여러 비트맵 필터를 순차적으로 적용합니다.
 */
public class BitmapFilterChain {

    /**
     * 태그
     */
    private String tag;

    /**
     * 필터 리스트
     */
    private List<BitmapFilter> filters = new ArrayList<BitmapFilter>();

    /**
     * 필터 적용
     * 
     * @param bitmap 입력 비트맵
     * @return 필터 적용된 비트맵
     */
    public Bitmap applyFilters(Bitmap bitmap) {

        // Null input is returned unchanged; otherwise each filter gets the previous filter's
        // output, in list order.
        if (bitmap != null) {
            for (BitmapFilter filter : filters) {
                try {
                    bitmap = filter.apply(bitmap);
                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error, collect garbage and retry the same filter
                    // once; a second failure skips that filter.
                    System.gc();
                    try {
                        bitmap = filter.apply(bitmap);
                    } catch (OutOfMemoryError e2) {
                        // gc 후에도 메모리 부족이면 이 필터를 건너뜀
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * 태그 반환
     */
    public String getTag() {
        return tag;
    }

    /**
     * 태그 설정
     * 
     * @param tag 태그
     */
    public void setTag(String tag) {
        this.tag = tag;
    }
}
