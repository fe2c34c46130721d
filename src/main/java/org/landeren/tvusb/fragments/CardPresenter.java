/*
 * Builds Leanback image cards for a browse row from either a Content item (title, year for movies
 * and series, tile image) or an Episode (numbered title, image). onCreateViewHolder stores the
 * parent's context in a static field that the view holder, the image loads and the Picasso target
 * all read, so it must run before any of them. Binding first paints a solid colour, then starts a
 * Picasso load into a per-card target that swaps in the bitmap or the error colour. Unbinding
 * cancels that load so a recycled card does not receive an image meant for its earlier item.
 */
package org.landeren.tvusb.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.landeren.tvusb.R;
import org.landeren.tvusb.contents.AppContent;
import org.landeren.tvusb.contents.Content;
import org.landeren.tvusb.contents.Episode;
import org.landeren.tvusb.contents.MovieContent;
import org.landeren.tvusb.contents.SeriesContent;
import org.landeren.tvusb.interfaces.InterfaceHomeFrag;
import org.landeren.tvusb.tests.Utils;

public class CardPresenter extends Presenter {
    /**
     * Shared by every instance and overwritten on each onCreateViewHolder, so it always holds the
     * most recent parent's context.
     */
    private static Context mContext;
    private static final String TAG = CardPresenter.class.getSimpleName();
    /**
     * Passed unchanged to setMainImageDimensions, and through Utils.convertDpToPixel as the
     * Picasso resize size.
     */
    private static int CARD_WIDTH = 313;
    private static int CARD_HEIGHT = 176;
    private InterfaceHomeFrag mListener;

    static class ViewHolder extends Presenter.ViewHolder {
        private ImageCardView mCardView;
        private Drawable mDefaultCardImage;
        private Content mContent;
        private Episode episode;
        private PicassoImageCardViewTarget mImageCardViewTarget;

        public ViewHolder(View view) {
            super(view);
            mCardView = (ImageCardView) view;
            // Keeping one target per card in a field lets onUnbindViewHolder cancel exactly this
            // card's request.
            mImageCardViewTarget = new PicassoImageCardViewTarget(mCardView);
            mDefaultCardImage = mContext.getResources().getDrawable(R.drawable.banner);
        }

        /**
         * With resize the image is scaled to the converted card size; without it the image loads
         * at its own size. On failure Picasso hands the noPhoto ColorDrawable to the target's
         * onBitmapFailed.
         */
        protected void updateCardViewImage(String uri, boolean resize) {
            if (resize)
                Picasso.with(mContext).load(uri).resize(Utils.convertDpToPixel(mContext, CARD_WIDTH), Utils.convertDpToPixel(mContext, CARD_HEIGHT))
                        .error(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto)))
                        .into(mImageCardViewTarget);
            else
                Picasso.with(mContext).load(uri).error(new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto))).into(mImageCardViewTarget);

        }

        public void setContent(Content content) {
            mContent = content;

        }

        public Content getContent() {
            return mContent;
        }

        public Episode getEpisode() {
            return episode;
        }

        public void setEpisode(Episode episode) {
            this.episode = episode;
        }

        public ImageCardView getCardView() {
            return mCardView;
        }

        public Drawable getDefaultCardImage() {
            return mDefaultCardImage;
        }

    }

    CardPresenter(InterfaceHomeFrag listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Must come before the ViewHolder is built, since its constructor reads mContext for the
        // default drawable.
        mContext = parent.getContext();
        ImageCardView cardView = new ImageCardView(mContext);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(mContext.getResources().getColor(R.color.lb_basic_card_info_bg_color));
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Items that are neither Content nor Episode are not bound at all.
        if (item instanceof Content) {
            Content content = (Content) item;
            ((ViewHolder) viewHolder).setContent(content);
            ((ViewHolder) viewHolder).getCardView().setNextFocusUpId(R.id.homeButton);
            ((ViewHolder) viewHolder).mCardView.setTitleText(content.getTitle());
            // Only movie and series cards get a year line; other content types set no content text
            // here.
            if (content instanceof MovieContent) {
                ((ViewHolder) viewHolder).mCardView.setContentText(((MovieContent) content).getYear());
            } else if (content instanceof SeriesContent) {
                ((ViewHolder) viewHolder).mCardView.setContentText(((SeriesContent) content).getYear());
            }
            ((ViewHolder) viewHolder).mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
            ((ViewHolder) viewHolder).mCardView.setMainImageScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Set before any load so the card never shows the previous item's picture while
            // loading, and stays as the image when there is no path.
            ColorDrawable cd = new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto));
            ((ViewHolder) viewHolder).getCardView().setMainImage(cd);
            // An empty path starts no request, leaving the solid colour in place.
            if (content.getTileImage().getPath().length() > 0) {
                // App tiles load at their own size; all other content is resized to the card.
                if (content instanceof AppContent)
                    ((ViewHolder) viewHolder).updateCardViewImage(content.getTileImage().getPath(), false);
                else
                    ((ViewHolder) viewHolder).updateCardViewImage(content.getTileImage().getPath(), true);
            }


        } else if (item instanceof Episode) {
            Episode episode = (Episode) item;
            ((ViewHolder) viewHolder).setEpisode(episode);
            ((ViewHolder) viewHolder).getCardView().setNextFocusUpId(R.id.homeButton);
            ((ViewHolder) viewHolder).mCardView.setTitleText(mContext.getString(R.string.episodeTitle) + " " + episode.getNumber());
            ((ViewHolder) viewHolder).mCardView.setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT);
            ColorDrawable cd = new ColorDrawable(mContext.getResources().getColor(R.color.noPhoto));
            ((ViewHolder) viewHolder).getCardView().setMainImage(cd);
            // Episode images are always resized to the card size.
            if (episode.getImage().getPath().length() > 0) {
                ((ViewHolder) viewHolder).updateCardViewImage(episode.getImage().getPath(), true);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // A recycled card drops its earlier image request.
        Picasso.with(mContext).cancelRequest(((ViewHolder) viewHolder).mImageCardViewTarget);
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder viewHolder) {
    }

    /**
     * Adapts Picasso's callbacks to an ImageCardView, setting its main image instead of an
     * ImageView.
     */
    public static class PicassoImageCardViewTarget implements Target {
        private ImageCardView mImageCardView;

        public PicassoImageCardViewTarget(ImageCardView imageCardView) {
            mImageCardView = imageCardView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // Uses the static context's resources, so a card view must have been created first.
            Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
            mImageCardView.setMainImage(bitmapDrawable);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // Receives the noPhoto colour given to error() in updateCardViewImage.
            mImageCardView.setMainImage(drawable);
        }

        /**
         * Nothing is done before loading, so the colour set during binding stays until a result
         * arrives.
         */
        @Override
        public void onPrepareLoad(Drawable drawable) {
        }
    }
}
