/*
 * Binds a list of download tasks into rows, each with an icon, a title, a status line, an optional
 * pause or resume button, a progress bar and a selection checkbox. A full bind builds every part
 * of a row. A bind with integer payloads refreshes only the status and progress (bit 1) or the
 * icon (bit 2). Icons start as tinted type drawables chosen from the MIME type. For finished APK,
 * image and video tasks, a preview is built on an I/O thread and cached by task id, and the row is
 * then rebound with payload 2. Clicks, long clicks, action taps and checked state are handed to
 * listeners set from outside.
 */
package mark.via.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.db.model.DownloadTask;
import app.download.db.entity.TaskStatus;
import app.bundle.DebouncedClickListener;
import app.recycler.BaseItemAdapter;
import app.resources.Dimens;
import app.resources.ResourceUtil;

import androidx.core.util.Pair;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import mark.via.base.RoundBitmapDrawable;
import mark.via.util.FileSizeUtil;
import mark.via.util.IconUtil;
import mark.via.databinding.ItemDownloadBinding;
import mark.via.gip.R;

/**
 * The list passed to the constructor is held by reference, so callers that change it must send the
 * matching notify calls themselves.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    /**
     * Decides whether the row at a position shows as checked while selection mode is on.
     */
    public interface OnItemSelectionFilter {
        boolean accept(int position, DownloadTask item);
    }

    /**
     * Called when the pause or resume button of a row is tapped.
     */
    public interface OnActionClickListener {
        void onActionClick(View view, DownloadTask item);
    }

    protected BaseItemAdapter.OnItemClickListener itemClickListener = null;
    protected BaseItemAdapter.OnItemLongClickListener itemLongClickListener = null;
    private OnActionClickListener actionListener = null;
    private OnItemSelectionFilter selectionFilter = null;
    private boolean selectionMode = false;
    private List<DownloadTask> items;
    /**
     * Maps a task id to its type code, plus a preview drawable once one has loaded. An entry is
     * stored before its load starts and is only ever replaced, so a preview load is never started
     * twice for the same id.
     */
    private final HashMap<Long, StatusIcon> iconCache = new HashMap<>();

    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        ItemDownloadBinding binding;

        public DownloadViewHolder(ItemDownloadBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public DownloadAdapter(List<DownloadTask> items) {
        this.items = items;
    }

    // ───── 时长 ─────

    private String formatEta(Context context, DownloadTask item) {
        // Without a total or a speed, the time is unknown. Otherwise remaining seconds = (total −
        // downloaded) / speed, e.g. (10,000,000 − 4,000,000) / 50,000 = 120 s, which is past the
        // seconds range and reads as 120 / 60 = 2 minutes.
        if (item.getTotalBytes() <= 0 || item.getSpeed() <= 0) {
            return context.getString(R.string.time_unknown);
        }
        int remaining = (int) ((item.getTotalBytes() - item.getDownloadedBytes()) / item.getSpeed());
        // 秒
        if (remaining <= 60) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            return context.getResources().getQuantityString(R.plurals.seconds_left, remaining, remaining);
        }
        // 分钟
        int min = remaining / 60;
        // Integer division truncates, so 119 seconds reads as 1 minute; anything up to 120 minutes
        // is shown in minutes.
        if (min <= 120) {
            return context.getResources().getQuantityString(R.plurals.minutes_left, min, min);
        }
        // 小时
        int hour = min / 60;
        // For example, 150 minutes gives 2 hours; more than 12 hours falls through to the unknown
        // text.
        if (hour <= 12) {
            return context.getResources().getQuantityString(R.plurals.hours_left, hour, hour);
        }
        // 更长时
        return context.getString(R.string.time_unknown);
    }

    // ───── 大小 ─────

    private String formatSize(long bytes) {
        return FileSizeUtil.format(bytes);
    }

    // ───── 图标 ─────

    private Drawable loadApkIcon(Context context, Uri uri) {
        // When IconUtil yields no drawable, null is passed on. Otherwise the bounds are fixed to
        // 24 dp square so the icon lays out like the type icons.
        Drawable drawable = IconUtil.getApkIcon(context, uri);
        if (drawable == null) {
            return null;
        }

        int size = Dimens.dpToPx(context, 24f);
        drawable.setBounds(0, 0, size, size);

        return drawable;
    }

    /**
     * Checks run in order and the first match wins. For example,
     * "application/vnd.openxmlformats-officedocument.wordprocessingml.document" contains
     * "document" and gets the document icon, and "application/x-7z-compressed" contains "compress"
     * and gets the archive icon. Null, empty or unmatched types get the generic file icon.
     */
    private int iconForMime(String mime) {
        if (mime == null || mime.isEmpty()) {
            return R.drawable.ic_type_file;
        }
        if (mime.startsWith("audio/")) {
            return R.drawable.ic_type_audio;
        }
        if (mime.startsWith("video/")) {
            return R.drawable.ic_type_video;
        }
        if (mime.startsWith("image/")) {
            return R.drawable.ic_type_image;
        }
        // The APK type is matched exactly, before the broader substring checks below.
        if ("application/vnd.android.package-archive".equals(mime)) {
            return R.drawable.ic_type_apk;
        }
        if (mime.startsWith("text/") || mime.contains("document") || "application/pdf".equals(mime)) {
            return R.drawable.ic_type_document;
        }
        if (mime.contains("zip") || mime.contains("compress")) {
            return R.drawable.ic_type_archive;
        }
        return R.drawable.ic_type_file;
    }

    /**
     * Recolours the type icon with the theme's download icon tint; SRC_IN keeps the shape's alpha
     * and replaces its colour. If the resource cannot be loaded, null is returned.
     */
    private Drawable tintedDrawable(Context ctx, int resId) {
        Drawable drawable = ContextCompat.getDrawable(ctx, resId);
        int color = ResourceUtil.getAttrColor(ctx, R.attr.downloadIconTint);
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return drawable;
    }

    /**
     * Builds a 24 dp thumbnail with 2 dp rounded corners, and returns null when no bitmap could be
     * made. The flag tells IconUtil whether the source is an image rather than a video.
     */
    private Drawable loadThumbnail(Context context, Uri uri, boolean isImage) {
        int size = Dimens.dpToPx(context, 24f);

        Bitmap bitmap = IconUtil.getThumbnail(context, uri, size, size, isImage);
        if (bitmap == null) {
            return null;
        }

        int radius = Dimens.dpToPx(context, 2f);

        return new RoundBitmapDrawable(bitmap, radius);
    }

    /**
     * A cached entry shows its preview when one exists, or the tinted type icon while loading or
     * when no preview was produced.
     */
    private Drawable getIcon(Context context, DownloadTask item) {
        StatusIcon icon = iconCache.get(item.getId());

        if (icon != null) {
            return icon.hasIcon() ? icon.getIcon() : tintedDrawable(context, icon.getCode());
        }

        int code = iconForMime(item.getMimeType());
        // Finished apks, images and videos get a real preview loaded in the background
        if (TaskStatus.isCompleted(item.getStatus()) && (code == R.drawable.ic_type_apk || code == R.drawable.ic_type_image || code == R.drawable.ic_type_video)) {
            icon = new StatusIcon(code);
            iconCache.put(item.getId(), icon);
            loadIconAsync(context, item, code);
        }

        return tintedDrawable(context, code);
    }

    // ───── 进度 ─────

    private int getProgress(Context context, DownloadTask item) {
        // Active tasks report progress in thousandths, e.g. 250 of 1,000 bytes gives 250. The long
        // multiplication keeps large files from overflowing. An unknown total gives 1000, a full
        // bar, and any other status gives −1, which hides the bar.
        int status = item.getStatus();
        if (TaskStatus.isActive(status)) {
            return item.getTotalBytes() > 0 ? (int) (item.getDownloadedBytes() * 1000L / item.getTotalBytes()) : 1000;
        }
        return -1;
    }

    private String getStatusText(Context context, DownloadTask item) {
        int status = item.getStatus();
        // Active, paused and failed tasks show bytes done, plus the total when it is known. Active
        // tasks also show speed, and an estimate only when the total is known. A negative speed is
        // shown as unknown.
        if (TaskStatus.isActive(status) || TaskStatus.isPaused(status) || TaskStatus.isFailed(status)) {
            String sizeText;
            if (item.getTotalBytes() <= 0) {
                sizeText = context.getString(R.string.size_downloaded, formatSize(item.getDownloadedBytes()));
            } else {
                String current = formatSize(item.getDownloadedBytes());
                String total  = formatSize(item.getTotalBytes());
                sizeText = context.getString(R.string.size_progress, current, total);
            }
            if (TaskStatus.isPaused(status)) {
                return context.getString(R.string.status_with_state, sizeText, context.getString(R.string.state_paused));
            } else if (TaskStatus.isFailed(status)) {
                return context.getString(R.string.status_with_state, sizeText, context.getString(R.string.state_failed));
            } else {
                String speed;
                if (item.getSpeed() < 0) {
                    speed = context.getString(R.string.speed_unknown);
                } else {
                    speed = formatSize(item.getSpeed()) + "/s";
                }
                if (item.getTotalBytes() > 0) {
                    String eta = formatEta(context, item);
                    return context.getString(R.string.status_with_speed_eta, sizeText, speed, eta);
                } else {
                    return context.getString(R.string.status_with_speed, sizeText, speed);
                }
            }
        } else if (TaskStatus.isCompleted(status)) {
            // A finished task shows the larger of the two counters, so a task whose total was
            // never reported still shows the bytes written.
            long downloadedBytes = Math.max(item.getDownloadedBytes(), item.getTotalBytes());
            return FileSizeUtil.format(downloadedBytes);
        } else if (TaskStatus.isPending(status)) {
            // Pending tasks show their MIME type instead of a size.
            return getMimeLabel(context, item.getMimeType());
        } else {
            // Any other status returns null, which clears the text view.
            return null;
        }
    }

    private String getTitle(Context context, DownloadTask item) {
        // Falls back to the URL when the task has no name.
        return item.getName().isEmpty() ? item.getUrl() : item.getName();
    }

    /**
     * Builds the label shown for pending tasks, with a fixed unknown text when the type is
     * missing.
     */
    public String getMimeLabel(Context context, String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return context.getString(R.string.mime_unknown);
        } else {
            return context.getString(R.string.mime_label, contentType);
        }
    }

    public DownloadTask getItem(int position) {
        // Out-of-range positions, including the −1 that RecyclerView reports for a holder no
        // longer bound, yield null instead of throwing.
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    // ───── 点击事件 ─────

    private boolean onItemLongClick(DownloadViewHolder holder, View view) {
        // The long click counts as consumed only when a listener is set and returns true.
        return itemLongClickListener != null &&
            itemLongClickListener.onItemLongClick(view, holder.getBindingAdapterPosition());
    }

    // ───── 异步 ─────

    private Pair<Long, StatusIcon> buildIconState(int code, Context context, DownloadTask item) {
        // Runs on an I/O thread and builds a preview only for the image, video and APK codes. The
        // task id is paired with the result so the main-thread side knows which cache entry and
        // row it belongs to.
        Drawable drawable = null;

        if (code == R.drawable.ic_type_image || code == R.drawable.ic_type_video) {
            drawable = loadThumbnail(context, item.getUri(), code == R.drawable.ic_type_image);
        } else if (code == R.drawable.ic_type_apk) {
            drawable = loadApkIcon(context, item.getUri());
        }

        StatusIcon icon = new StatusIcon(code, drawable);

        return new Pair<>(item.getId(), icon);
    }

    /**
     * Runs on the main thread. The task may have been removed while its preview loaded, so the
     * cache is updated and the row rebound with payload 2 only if the id is still in the list.
     */
    private void onIconLoaded(Pair<Long, StatusIcon> pair) {
        int position = indexOfId(pair.first);
        if (position >= 0) {
            iconCache.put(pair.first, pair.second);
            notifyItemChanged(position, 2);
        }
    }

    /**
     * Searches the current list linearly by task id and returns −1 when the id is absent.
     */
    private int indexOfId(long id) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItem(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private void loadIconAsync(Context context, DownloadTask item, int code) {
        // Loads off the main thread and delivers on it. Results without a preview are filtered
        // out, so the cached entry keeps showing the tinted type icon; errors are dropped the same
        // way.
        Single.fromCallable(() -> buildIconState(code, context, item))
        .filter(pair -> pair.second.hasIcon())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(pair -> onIconLoaded(pair), err -> {});
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        SystemClock.elapsedRealtime();

        Context context = holder.itemView.getContext();
        DownloadTask item = getItem(position);

        holder.binding.icon.setImageDrawable(getIcon(context, item));
        holder.binding.title.setText(getTitle(context, item));
        holder.binding.statusText.setText(getStatusText(context, item));

        int status = item.getStatus();
        boolean isActive = TaskStatus.isActive(status);
        // The button appears only for unfinished tasks with an http or https URL. Active tasks get
        // pause, the rest get resume, and the button is disabled while selection mode is on.
        if (!TaskStatus.isCompleted(status) && URLUtil.isNetworkUrl(item.getUrl())) {
            holder.binding.actionButton.setImageResource(isActive ? R.drawable.ic_pause : R.drawable.ic_resume);
            holder.binding.actionButton.setEnabled(!selectionMode);
            holder.binding.actionButton.setContentDescription(context.getString(isActive ? R.string.action_pause : R.string.action_resume));
            // Taps within 500 ms of each other are debounced. The position is read again at click
            // time because the row may have moved since binding; a holder no longer bound passes a
            // null item to the listener.
            holder.binding.actionButton.setOnClickListener(new DebouncedClickListener(500L) {
                @Override
                public void onDebouncedClick(View view) {
                    if (actionListener != null) {
                        int pos = holder.getBindingAdapterPosition();
                        DownloadTask item = getItem(pos);
                        actionListener.onActionClick(view, item);
                    }
                }
            });
            holder.binding.actionButton.setVisibility(View.VISIBLE);
        } else {
            holder.binding.actionButton.setVisibility(View.GONE);
        }

        int progress = getProgress(context, item);
        // A value of −1 from getProgress hides the bar; otherwise the value in thousandths is
        // shown.
        if (progress >= 0) {
            holder.binding.progressBar.setVisibility(View.VISIBLE);
            holder.binding.progressBar.setProgress(progress);
        } else {
            holder.binding.progressBar.setVisibility(View.GONE);
        }

        if (selectionMode) {
            // With no filter set, every row shows unchecked.
            holder.binding.checkBox.setChecked(selectionFilter != null && selectionFilter.accept(position, item));
            holder.binding.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.binding.checkBox.setVisibility(View.GONE);
        }

        // Listeners are replaced on each bind because holders are reused for other positions, and
        // the position is read at click time for the same reason.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (itemClickListener != null) {
                    int pos = holder.getBindingAdapterPosition();
                    itemClickListener.onItemClick(view, pos);
                }
            }
        });

        holder.itemView.setOnLongClickListener(view -> onItemLongClick(holder, view));
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Payload bits: 1 = status and progress, 2 = icon
            int value = 0;
            // Integer payloads are ORed together, e.g. [1, 2] gives 3 and refreshes both parts.
            // Other payload types are ignored, and if nothing remains the row is left as it is.
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    value |= (Integer) payload;
                }
            }

            if (value != 0) {
                SystemClock.elapsedRealtime();

                Context context = holder.itemView.getContext();
                DownloadTask item = this.items.get(position);

                if ((value & 1) == 1) {
                    holder.binding.statusText.setText(getStatusText(context, item));
                    // Only the bar's value is set here; its visibility stays as the last full bind
                    // left it.
                    holder.binding.progressBar.setProgress(getProgress(context, item));
                }
                if ((value & 2) == 2) {
                    // When sent by onIconLoaded, this picks up the cache entry that was just
                    // stored.
                    holder.binding.icon.setImageDrawable(getIcon(context, item));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The row is inflated without attaching it, because RecyclerView attaches it itself.
        ItemDownloadBinding binding = ItemDownloadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new DownloadViewHolder(binding);
    }

    // ───── 选择 ─────

    public void setSelectionFilter(OnItemSelectionFilter listener) {
        // The filter is only consulted during a bind, so a change shows after rows are rebound.
        this.selectionFilter = listener;
    }

    /**
     * This does not rebind rows; the adapter must be notified for checkboxes and buttons to
     * change.
     */
    public void setSelectionMode(boolean enable) {
        this.selectionMode = enable;
    }

    public void setOnItemClickListener(BaseItemAdapter.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(BaseItemAdapter.OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.actionListener = listener;
    }

}
