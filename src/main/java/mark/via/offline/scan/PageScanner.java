package mark.via.offline.scan;

import java.util.List;

import mark.via.model.OfflinePage;

/**
 * 用于扫描离线页面
 */
public interface PageScanner {

    /**
     * 搜索离线页面
     * @return 离线页面列表
     */
    List<OfflinePage> scan();
}
