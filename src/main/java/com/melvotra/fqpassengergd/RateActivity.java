/*
 * Lets a passenger rate a trip whose id arrives as the long extra itid. onCreate requests the
 * trip's driver and car details plus per-star tag lists and opinion texts; the star lists stay
 * null until that response is parsed. Tapping star k loads that star's tags into the grid with all
 * unchecked, fills the stars up to k and shows opinion k. The first tap only also reveals the
 * submit button and expands the content. Submitting posts the star, the checked tags and the
 * comment; on success RatedActivity opens with request code 5, and its return ends this screen
 * with RESULT_OK.
 */
package com.melvotra.fqpassengergd;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotra.fqpassengergd.adapter.CommentTagAdapter;
import com.melvotra.fqpassengergd.model.SelectableItem;
import com.melvotra.fqpassengergd.net.ErrorToaster;
import com.melvotra.fqpassengergd.net.HttpRequester;
import com.melvotra.fqpassengergd.net.JsonCallback;
import com.melvotra.fqpassengergd.net.ToastHelper;
import com.melvotra.fqpassengergd.util.ApiUrls;
import com.melvotra.fqpassengergd.util.DensityUtils;
import com.melvotra.fqpassengergd.util.LoadingDialogHelper;
import com.melvotra.fqpassengergd.util.NavigationUtil;
import com.melvotra.fqpassengergd.util.PrefsHelper;
import com.melvotra.fqpassengergd.util.TextFieldUtil;
import com.melvotra.fqpassengergd.util.TitleBarHelper;
import com.melvotra.fqpassengergd.view.FullyShowGridView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateActivity extends AppCompatActivity {
    /**
     * Zero-based index of the last tapped star, or -1 before any tap. Submit sends it plus one,
     * and -1 also marks the first tap, which triggers the reveal animation.
     */
    private int selectedStar;
    private CommentTagAdapter tagAdapter;
    private Animation starAnimation;
    /**
     * Tag lists per star count, filled from the server response and swapped into the shared
     * adapter on each star tap; submit reads their checked flags.
     */
    private ArrayList<SelectableItem> fiveStarTags;
    private ArrayList<SelectableItem> fourStarTags;
    private ArrayList<SelectableItem> threeStarTags;
    private ArrayList<SelectableItem> twoStarTags;
    private ArrayList<SelectableItem> oneStarTags;
    private TextView opinionView;
    /**
     * Opinion text per entry of the server list, indexed by the entry's position rather than by
     * its star field.
     */
    private String[] opinions;
    private View resultView;
    private View contentView;
    private EditText commentEdit;
    private View submitButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 5 is the request code used to open RatedActivity after a successful submit. Whatever
            // that screen returns, this one reports RESULT_OK to its caller and closes.
            case 5:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate);

        // One dialog serves both the tag load and the submit request.
        final AlertDialog loadingDialog = new LoadingDialogHelper().showLoading(RateActivity.this, null);
        loadingDialog.show();

        selectedStar = -1;
        starAnimation = AnimationUtils.loadAnimation(RateActivity.this, R.anim.pop_on);

        TitleBarHelper.setupTitleBar(this, "评价");

        // Starts with an empty list; a star tap supplies the real one.
        tagAdapter = new CommentTagAdapter(RateActivity.this, new ArrayList<SelectableItem>(), false);

        opinionView = (TextView) findViewById(R.id.tv_rateDis);
        resultView = findViewById(R.id.ll_showAfterRank);
        contentView = findViewById(R.id.ll_content);
        commentEdit = (EditText) findViewById(R.id.et_comment);
        submitButton = findViewById(R.id.bt_commit);
        ((FullyShowGridView) findViewById(R.id.fsgv)).setAdapter(tagAdapter);

        // Both the tag request and the comment post are keyed by the itid extra, read with 0 as
        // the default when it is missing.
        new HttpRequester().requestJson(this, ApiUrls.tagUrl(getIntent().getLongExtra("itid", 0)), "GET", null, new JsonCallback() {
            @Override
            public void onJson(JSONObject jsonObject) {
                loadingDialog.dismiss();
                try {
                    JSONObject obj = jsonObject.getJSONObject("data");
                    ((TextView) findViewById(R.id.tv_driverName)).setText(obj.getString("driver_name"));
                    ((TextView) findViewById(R.id.tv_carCode)).setText(obj.getString("car_code"));
                    ((TextView) findViewById(R.id.tv_colorAndBrand)).setText(obj.getString("car_color") + "\t" + obj.getString("car_brand"));
                    // Each entry carries a star, an opinion and a tag array. Its tags go to the
                    // list for that star, so two entries with the same star add to one list, and
                    // tags of stars outside 1 to 5 are dropped.
                    JSONArray dataArray = jsonObject.getJSONObject("data").getJSONArray("list");
                    oneStarTags = new ArrayList<SelectableItem>();
                    twoStarTags = new ArrayList<SelectableItem>();
                    threeStarTags = new ArrayList<SelectableItem>();
                    fourStarTags = new ArrayList<SelectableItem>();
                    fiveStarTags = new ArrayList<SelectableItem>();
                    opinions = new String[dataArray.length()];
                    for (int i = 0; i < dataArray.length(); i += 1) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        int star = dataObject.getInt("star");
                        opinions[i] = dataObject.getString("opin");
                        JSONArray tagArray = dataArray.getJSONObject(i).getJSONArray("tags");
                        for (int j = 0; j < tagArray.length(); j += 1) {
                            switch (star) {
                                case 1:
                                    oneStarTags.add(new SelectableItem(tagArray.getString(j)));
                                    break;
                                case 2:
                                    twoStarTags.add(new SelectableItem(tagArray.getString(j)));
                                    break;
                                case 3:
                                    threeStarTags.add(new SelectableItem(tagArray.getString(j)));
                                    break;
                                case 4:
                                    fourStarTags.add(new SelectableItem(tagArray.getString(j)));
                                    break;
                                case 5:
                                    fiveStarTags.add(new SelectableItem(tagArray.getString(j)));
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing field ends the screen with a server error toast; onError and
                    // onComplete also close it, each with its own toast.
                    e.printStackTrace();
                    ErrorToaster.showServerError(RateActivity.this, Integer.MIN_VALUE);
                    finish();
                }
            }

            @Override
            public void onError(int errorCode) {
                loadingDialog.dismiss();
                ErrorToaster.showServerError(RateActivity.this, errorCode);
                finish();
            }

            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                ErrorToaster.showNetworkError(RateActivity.this);
                finish();
            }
        });

        final LinearLayout starsLayout = (LinearLayout) findViewById(R.id.ll_rateStars);
        for (int i = 0; i < starsLayout.getChildCount(); i += 1) {
            // Child i is star i + 1, so child 0 selects the one-star tags.
            final int starIndex = i;
            starsLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<SelectableItem> tags;
                    switch (starIndex) {
                        case 0:
                            tags = oneStarTags;
                            break;
                        case 1:
                            tags = twoStarTags;
                            break;
                        case 2:
                            tags = threeStarTags;
                            break;
                        case 3:
                            tags = fourStarTags;
                            break;
                        case 4:
                            tags = fiveStarTags;
                            break;
                        default:
                            tags = null;
                            break;
                    }
                    tagAdapter.setTags(tags);
                    // Unchecks every tag of the chosen star so marks from an earlier visit to that
                    // star don't carry into the new rating.
                    for (int j = 0; j < tags.size(); j += 1) {
                        tags.get(j).setChecked(false);
                    }
                    for (int j = 0; j < starsLayout.getChildCount(); j += 1) {
                        if (j <= starIndex) {
                            ImageView star = (ImageView) starsLayout.getChildAt(j);
                            star.setImageResource(R.mipmap.star_checked);
                            star.startAnimation(starAnimation);
                        } else {
                            ((ImageView) starsLayout.getChildAt(j)).setImageResource(R.mipmap.star_uncheck);
                        }
                    }
                    // Stars 0 to starIndex are filled and animated. The rest are shown unchecked.
                    opinionView.setText(opinions[starIndex]);
                    // Only the first star tap reveals the submit button and grows the content
                    // area. measure(0, 0) gets the unconstrained height of the after-rating view,
                    // and the content animates over 600 ms from 140 dp to 140 dp plus that height;
                    // for example, 420 px to 720 px for a 300 px view at 3x density.
                    if (selectedStar == -1) {
                        submitButton.setVisibility(View.VISIBLE);
                        submitButton.startAnimation(AnimationUtils.loadAnimation(RateActivity.this, android.R.anim.fade_in));
                        resultView.measure(0, 0);
                        final int originalHeight = DensityUtils.dp2px(RateActivity.this, 140);
                        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, originalHeight + resultView.getMeasuredHeight());
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                ViewGroup.LayoutParams params = contentView.getLayoutParams();
                                params.height = (int) animation.getAnimatedValue();
                                contentView.setLayoutParams(params);
                            }
                        });
                        animator.setDuration(600);
                        animator.start();
                    }
                    // Set after the check above, so later taps only swap tags, stars and opinion.
                    selectedStar = starIndex;
                }
            });
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submit is only visible after a star tap, but a -1 still shows a toast and
                // replays the star animation on the whole row.
                if (selectedStar == -1) {
                    ToastHelper.show(RateActivity.this, "请先打分！");
                    starsLayout.startAnimation(starAnimation);
                } else {
                    loadingDialog.show();
                    HashMap<String, String> detail = new HashMap<String, String>();
                    // The star goes out one-based, so starIndex 4 becomes "5".
                    detail.put("star", "" + (selectedStar + 1));
                    // Each checked label is followed by a space; for example, two checked tags
                    // give "clean punctual ". With none checked, an empty string is sent.
                    StringBuffer tags = new StringBuffer();
                    ArrayList<SelectableItem> selectedTags = tagAdapter.getTags();
                    for (int i = 0; i < selectedTags.size(); i += 1) {
                        if (selectedTags.get(i).isChecked()) {
                            tags.append(selectedTags.get(i).getLabel());
                            tags.append(" ");
                        }
                    }
                    detail.put("tags", tags.toString());
                    detail.put("content", TextFieldUtil.getTrimmedText(commentEdit));
                    // The map of star, tags and content is posted to the comments URL built from
                    // this trip's id and the stored user id.
                    new HttpRequester().requestJson(RateActivity.this, ApiUrls.commentsUrl(getIntent().getLongExtra("itid", 0), PrefsHelper.getUid(RateActivity.this)), "POST", detail, new JsonCallback() {
                        @Override
                        public void onJson(JSONObject jsonObject) {
                            loadingDialog.dismiss();
                            try {
                                if (jsonObject.getBoolean("result")) {
                                    // A true result moves on to RatedActivity with code 5, which
                                    // onActivityResult handles. A false one keeps this screen open
                                    // and appends the server's ErrorInfo to the toast.
                                    NavigationUtil.startActivityForResult(RateActivity.this, RatedActivity.class, 5);
                                } else {
                                    ToastHelper.show(RateActivity.this, "提交失败！" + jsonObject.getString("ErrorInfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ErrorToaster.showServerError(RateActivity.this, Integer.MIN_VALUE);
                            }
                        }

                        // Failures dismiss the dialog and show a toast but keep the screen open,
                        // so the rating can be submitted again.
                        @Override
                        public void onError(int errorCode) {
                            loadingDialog.dismiss();
                            ErrorToaster.showServerError(RateActivity.this, errorCode);
                        }

                        @Override
                        public void onComplete() {
                            loadingDialog.dismiss();
                            ErrorToaster.showNetworkError(RateActivity.this);
                        }
                    });
                }
            }
        });
    }

}
