/*
 * Shows a feed of topics in a list, one recycled row per topic, with author avatar and name, title
 * text, an image grid, source group, emblems, a follow button, praise and comment counts. getView
 * builds a TopicViewHolder once per row view, with per-holder click listeners that getView
 * re-points to the current position on every bind. Clicks open the topic detail, the author page
 * or the image viewer, or follow the author. The praise, comment and more buttons are handed to an
 * external OnItemMoreListener. Setters toggle emblems, badges and a report-only flag that is
 * passed to the detail screen.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.grid.DuGrid;
import com.weltario.components.grid.ImageGridAdapter;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.GroupActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.SearchGroupActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.activity.TopicDetailActivity;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Topic;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.FollowCallback;
import com.weltario.miaomubao.interfaces.GroupItemListener;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.pub.FollowHelper;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmblemLayout;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends AbsAdapter<Topic> {

    /**
     * Holds the same activity passed to the constructor; the follow callback tests its type to
     * decide who gets the new follow state.
     */
    private Context context;
    private OnItemMoreListener actionListener;
    private GroupItemListener careListener;
    private boolean showEmblems = true;
    /**
     * When false, the type-100 and sticky marks are not built into the title text.
     */
    private boolean showBadges = true;
    /**
     * Sent to TopicDetailActivity as INTENT_BOOL_ONLY_REPORT.
     */
    private boolean onlyReport = false;
    /**
     * User read from shared preferences by SharedPrefsUtil.loadObject. It stands in for a topic's
     * missing creator, and its userid decides whether the follow button appears.
     */
    private XUser placeholderUser;

    public TopicAdapter(Activity act, List<Topic> data) {
        super(act, data);
        this.context = act;
        placeholderUser = new XUser();
        SharedPrefsUtil.loadObject(getActivity(), placeholderUser);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TopicViewHolder holder;
        if (view == null) {
            holder = new TopicViewHolder();
            //加载xml布局转化为View对象
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_group, parent, false);
            //初始化控件
            holder.avatar = (RoundedImageView) view.findViewById(R.id.item_siv_avatar);
            holder.imageGrid = (DuGrid) view.findViewById(R.id.item_cg_images);
            holder.nameText = (TextView) view.findViewById(R.id.item_tv_name);
            holder.timeText = (TextView) view.findViewById(R.id.item_tv_time);
            holder.careLayout = (LinearLayout) view.findViewById(R.id.ll_care);
            holder.contentText = (TextView) view.findViewById(R.id.item_xtv_content);
            // Long-pressing the content text copies it.
            TextUtil.setCopyOnLongClick(getActivity(), holder.contentText);
            holder.praiseText = (TextView) view.findViewById(R.id.item_tv_praise_text);
            holder.commentText = (TextView) view.findViewById(R.id.item_tv_comment_text);
            holder.fromText = (TextView) view.findViewById(R.id.item_tv_come_from);
            // 赞 和 评论 按钮
            holder.praiseLayout = (LinearLayout) view.findViewById(R.id.item_ll_praise_lay);
            holder.commentLayout = (LinearLayout) view.findViewById(R.id.item_ll_comment_lay);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.item_ll_more_lay);
            holder.moreImage = (ImageView) view.findViewById(R.id.item_iv_more_image);
            holder.commentImage = (ImageView) view.findViewById(R.id.item_iv_comment_image);
            holder.praiseImage = (ImageView) view.findViewById(R.id.item_iv_praise_image);
            holder.emblemsLayout = (LinearLayout) view.findViewById(R.id.ll_mutable_emblems);

            // The holder's listeners already exist here because TopicViewHolder creates them in
            // field initialisers.
            holder.contentText.setOnClickListener(holder.clickListener);
            // This container is not kept in the holder, so its listener is attached once at
            // inflation only.
            view.findViewById(R.id.item_ll_state).setOnClickListener(holder.clickListener);
            holder.mediaList = new ArrayList<>();
            holder.mediaAdapter = new ImageGridAdapter<>(getActivity(), holder.mediaList);
            holder.imageGrid.setAdapter(holder.mediaAdapter);
            holder.imageGrid.setOnItemClickListener(holder.gridClickListener);
            holder.praiseLayout.setOnClickListener(holder.clickListener);
            holder.commentLayout.setOnClickListener(holder.clickListener);
            holder.moreLayout.setOnClickListener(holder.clickListener);
            holder.avatar.setOnClickListener(holder.clickListener);
            holder.careLayout.setOnClickListener(holder.clickListener);
            holder.bind(view);
            view.setTag(holder);
        } else {
            holder = (TopicViewHolder) view.getTag();
        }

        // Recycled views show different topics, so both listeners are re-pointed on every bind.
        holder.clickListener.setPosition(position);
        holder.gridClickListener.setPosition(position);

        // Only the first row hides its divider.
        if (position != 0) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }

        Topic item = getItem(position);
        if (item != null) {

            XUser user = item.getCreate_user();
            if (user == null) {
                user = placeholderUser;
            }
            // The content view is hidden only when the title is empty and neither mark applies. An
            // empty title on a sticky topic, with badges on, still shows the sticky mark.
            boolean special = (item.getType() == 100) && showBadges;
            boolean sticky = (item.getSticky() == 1) && showBadges;
            if (TextUtils.isEmpty(item.getTitle()) && !special && !sticky) {
                holder.contentText.setVisibility(View.GONE);
            }else {
                holder.contentText.setVisibility(View.VISIBLE);
                Spannable span = EmojiTextUtil.buildTopicText(getActivity(), item.getTitle(), special, sticky);
                holder.contentText.setText(span, TextView.BufferType.SPANNABLE);
            }
            holder.timeText.setText(ToastUtils.formatTime(item.getCreate_time()));

            // A topic with one or two images uses 2 columns; three or more use 3, so 4 images fill
            // a 3-column grid. The parsed list is copied into the holder's list that backs the
            // grid adapter.
            List<Media_> imageList = Media_.parseJsonArray(item.getMedia());
            if (imageList.size() == 0) {
                holder.imageGrid.setVisibility(View.GONE);
            } else {
                if (imageList.size() < 3) {
                    holder.imageGrid.setGridColumn(2);
                } else {
                    holder.imageGrid.setGridColumn(3);
                }
                holder.imageGrid.setVisibility(View.VISIBLE);
                holder.mediaList.clear();
                holder.mediaList.addAll(imageList);
                holder.mediaAdapter.notifyDataSetChanged();
                // Only the freshly parsed list is cleared here. The holder's list already holds
                // its own copies of the element references.
                imageList.clear();
            }

            //动态来自于哪个组
            if (item.getGroupInner() != null && item.getGroupInner().getName() != null) {
                // The source group line appears only when the topic has a group with a non-null
                // name.
                holder.fromText.setText("来自 " + item.getGroupInner().getName());
                holder.fromText.setVisibility(View.VISIBLE);
            } else {
                holder.fromText.setVisibility(View.GONE);
            }

            if (showEmblems) {
                // The emblems use the displayed user, so a topic without a creator shows the
                // stored user's member type and emblems.
                EmblemLayout.showEmblems(holder.emblemsLayout, user.getMember_type(), user.getEmblems());
            } else {
                holder.emblemsLayout.setVisibility(View.GONE);
            }

            // The follow button is shown only when the stored user has an id, the author is
            // someone else, and the author's follow_state is 0. For example, follow_state 1 hides
            // it.
            holder.careLayout.setVisibility(placeholderUser.getUserid() == null || placeholderUser.getUserid().equals(user.getUserid())
                    || user.getFollow_state() != 0 ? View.GONE : View.VISIBLE);
            holder.praiseText.setText("赞" + item.getCount_praise());
            holder.commentText.setText("评论" + item.getCount_comment());
            // A praise_state of 1 means the current user has already praised the topic, so the
            // green icon is shown.
            if (item.getPraise_state() == 1) {// 当前用户已对该说说赞过
                holder.praiseImage.setImageResource(R.drawable.dynamic_praise_green);
            } else {
                holder.praiseImage.setImageResource(R.drawable.dynamic_praise_normal);
            }
            holder.nameText.setText("" + user.displayNickName());
            // Names longer than 20 characters get layout weight 1, so they take the row's spare
            // width. Shorter names get weight 0 and only wrap their content. The params are set on
            // every bind because the view is recycled.
            if (user.displayNickName().length() > 20) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                holder.nameText.setLayoutParams(p);
            } else {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0);
                holder.nameText.setLayoutParams(p);
            }
            String url = ToastUtils.getImageUrl(user.getAvatar());
            ImageLoader.getInstance().displayImage(url, holder.avatar, AppConstants.meHeadOptions);
        }
        return view;
    }

    public void setActionListener(OnItemMoreListener listener) {
        this.actionListener = listener;
    }

    public void setCareListener(GroupItemListener listener) {
        this.careListener = listener;
    }

    public void setOnlyReport(boolean onlyReport) {
        this.onlyReport = onlyReport;
    }

    public void setShowEmblems(boolean showEmblems) {
        this.showEmblems = showEmblems;
    }

    public void setShowBadges(boolean showBadges) {
        this.showBadges = showBadges;
    }

    private class ImageClickListener implements DuGrid.OnItemClickListener {

        private int position;

        @Override
        public void onItemClick(int i, View v) {
            // The full media list is re-parsed and handed over through the static
            // MyApp.tokenStore. The intent carries only the tapped index i.
            MyApp.tokenStore = Media_.parseJsonArray(getItem(position).getMedia());
            Intent it = new Intent(getActivity(), ShowImageActivity.class);
            it.putExtra(ShowImageActivity.EXTRA_POSITION, i);
            getActivity().startActivity(it);
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    //定义类继承监听器，用于点击事件
    private class OnClick implements View.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Only the follow branch checks for a null item.
            Topic item = getItem(position);
            switch (v.getId()) {
                case R.id.item_xtv_content:
                case R.id.item_ll_state:
                    // The topic is passed through the static TopicDetailActivity.currentTopic
                    // field rather than the intent.
                    TopicDetailActivity.currentTopic = item;
                    Intent it = new Intent(getActivity(), TopicDetailActivity.class);
                    it.putExtra("INTENT_BOOL_ONLY_REPORT", onlyReport);
                    getActivity().startActivity(it);
                    break;
                case R.id.item_siv_avatar:
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", item.getCreate_user()));
                    break;
                case R.id.ll_care:
                    if (item != null) {
                        final XUser user = item.getCreate_user();
                        if (user != null) {
                            // Always requests "followed". On success, the new state goes to the
                            // hosting GroupActivity or SearchGroupActivity if the context is one
                            // of those, and otherwise to careListener. The success toast is shown
                            // in every case.
                            FollowHelper.getInstance().setFollowed(getActivity(), user.getUserid(),true, new FollowCallback.CareCallback() {
                                @Override
                                public void onFollowChanged(int state) {
                                    if (context instanceof GroupActivity) {
                                        ((GroupActivity) context).updateFollowState(user, state);
                                    } else if (context instanceof SearchGroupActivity) {
                                        ((SearchGroupActivity) context).updateFollowState(user, state);
                                    } else {
                                        if (careListener != null) {
                                            careListener.onFollowStateChanged(user, state);
                                        }
                                    }
                                    ToastUtils.showToast(getActivity(), "关注成功");
                                }

                                @Override
                                public void onError(String msg) {
                                    ToastUtils.showToast(getActivity(), "关注失败");
                                }
                            });
                        }
                    }
                    break;
                // The praise, comment and more buttons have ids not listed above, so they arrive
                // here with the clicked view and row position.
                default:
                    if (actionListener != null) {
                        actionListener.onItemMore(v, position);
                    }
                    break;
            }
        }
    }

    /**
     * Holds one image-grid listener and one click listener per row view; dividerView comes from
     * DividerHolder.
     */
    private class TopicViewHolder extends DividerHolder {

        private RoundedImageView avatar;
        private DuGrid imageGrid;
        private List<Media_> mediaList;
        private ImageGridAdapter mediaAdapter;
        private TextView nameText;
        private TextView timeText;
        private TextView commentText;
        private TextView praiseText;
        private TextView fromText;
        private TextView contentText;
        private LinearLayout commentLayout;
        private LinearLayout praiseLayout;
        private LinearLayout moreLayout;
        private LinearLayout careLayout;
        private LinearLayout emblemsLayout;

        private ImageView commentImage;
        private ImageView praiseImage;
        private ImageView moreImage;

        private TopicAdapter.ImageClickListener gridClickListener = new TopicAdapter.ImageClickListener();
        private TopicAdapter.OnClick clickListener = new TopicAdapter.OnClick();

    }



}
