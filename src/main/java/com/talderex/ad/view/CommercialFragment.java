/*
 * Shows one full-screen ad as a downloaded image, with an optional redirect button and a corner
 * mark. newInstance packs the ad and launch data into the arguments, onCreate unpacks them into
 * fields inherited from AdBaseFragment, and onCreateView inflates the layout, caches its child
 * views and asks ImageLoader for the ad image. Click handlers are attached only once the image
 * arrives; each calls the inherited listener and counts the click through AdStatManager, while a
 * failed load finishes the host activity.
 */
package com.talderex.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.image.FailReason;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.image.ImageLoadingListener;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.utils.Utils;

/**
 * Advertising display mode with picture + buttons.
 */
public class CommercialFragment extends AdBaseFragment {

    /**
     * View references cached by initView; they stay null until onCreateView runs, which is why the
     * setters below check them.
     */
    private View mRootView;
    private ImageView mMainView;
    private ImageView mCornerMarkView;
    private TextView mRedirectBtn;
    private View mRedirectBtnLayout;
    /**
     * Corner mark set through setCornerMark; 0 means none was set, so onCreateView falls back to
     * the launch data's mark.
     */
    private int mCornerMakerRes;

    /**
     * The keys "ad" and "launch" must match those read in onCreate; a fragment built without this
     * factory has no arguments and fails there.
     */
    public static CommercialFragment newInstance(DoubanAds.DoubanAd adInfo, AdLaunchRes launchRes) {
        CommercialFragment f = new CommercialFragment();

        Bundle args = new Bundle();
        args.putParcelable("ad", adInfo);
        args.putParcelable("launch", launchRes);
        f.setArguments(args);

        return f;
    }

    private void initView(View container) {
        if (container != null) {
            mRootView = container.findViewById(R.id.frag_com_root);
            mMainView = (ImageView) container.findViewById(R.id.frag_com_splash_screen);
            mCornerMarkView = (ImageView) container.findViewById(R.id.ic_corner_mark);

            mRedirectBtn = (TextView) container.findViewById(R.id.frag_com_redirect_text);
            mRedirectBtnLayout = container.findViewById(R.id.frag_com_redirect_layout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mAdInfo = args.getParcelable("ad");
        mAdLaunchRes = args.getParcelable("launch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_commercial, container, false);
        initView(v);
        // Any exception in the setup below, such as a null ad, is printed and the inflated view is
        // still returned, just without image or handlers.
        try {

            ImageLoader.getInstance().doLoadImage(mAdInfo.contentUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri) {
                }

                @Override
                public void onLoadingFailed(String imageUri, FailReason failReason) {
                    // Without its image the ad has nothing to show, so the host screen is closed;
                    // the null check covers a fragment already detached.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, Bitmap bitmap) {
                    // The callback may arrive after the user has left, so a detached or finishing
                    // activity gets no bitmap and no handlers.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mMainView.setImageBitmap(bitmap);
                        // Both handlers need clickable to be exactly 1; the image tap also needs a
                        // redirectUrl, and the button needs both appRedirectUrl and button text,
                        // else the button layout keeps its layout-defined visibility.
                        if (mAdInfo != null && mAdInfo.clickable == 1) {
                            if (!TextUtils.isEmpty(mAdInfo.redirectUrl)) {
                                mMainView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mListener != null) {
                                            mListener.onRedirectImg(mAdInfo);
                                        }

                                        AdStatManager.getInstance().statClicked(mAdInfo.id);
                                    }
                                });
                            }

                            if (!TextUtils.isEmpty(mAdInfo.appRedirectUrl) && !TextUtils.isEmpty(mAdInfo.redirectBtnText)) {
                                mRedirectBtn.setText(mAdInfo.redirectBtnText);
                                mRedirectBtnLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mListener != null) {
                                            mListener.onRedirectBtn(mAdInfo);
                                        }

                                        AdStatManager.getInstance().statClicked(mAdInfo.id);
                                    }
                                });
                                mRedirectBtnLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri) {
                }

            });

            // Only values starting with "#" are parsed, e.g. "#FF2200"; a malformed one such as
            // "#12" makes parseColor throw, which is caught so the layout background stays.
            if (!TextUtils.isEmpty(mAdInfo.background) && mAdInfo.background.startsWith("#")) {
                try {
                    mRootView.setBackgroundColor(Color.parseColor(mAdInfo.background));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A mark set before the view existed takes priority over the mark that comes with the
            // launch data.
            if(mCornerMakerRes > 0){
                updateCornerMark(mCornerMakerRes);
            }else {
                updateCornerMark(mAdLaunchRes.getCornerMarkRes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Before the view exists this only stores the id for onCreateView; afterwards it also swaps
     * the image at once but leaves visibility unchanged.
     */
    public void setCornerMark(int resId){
        this.mCornerMakerRes = resId;
        if(mCornerMarkView != null && resId > 0){
            mCornerMarkView.setImageResource(resId);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateCornerMark(int res) {
        // The mark shows only for a positive resource id that Utils.isShowCoronerMark accepts for
        // the ad's showAdMark value; otherwise the view is hidden.
        if (res > 0 && Utils.isShowCoronerMark(mAdInfo.showAdMark)) {
            try {
                if (mCornerMarkView != null) {
                    mCornerMarkView.setImageResource(res);
                    showCornerMark();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideCornerMark();
        }
    }

    private void hideCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.GONE);
        }
    }

    private void showCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setBackground(int resId) {
        if (mRootView != null) {
            try {
                mRootView.setBackgroundResource(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
