/*
 * Shows a list of feed posts from a SocialWallModel as list rows. Two extra rows come first: a
 * padding header at position 0 and an empty-state row at position 1, so every adapter position is
 * two more than its model index. getView picks a RowType, inflates a layout and binds a ViewHolder
 * once per new view, then loadView fills the row. It calls loadSocialWallView for external social
 * posts or loadEventPostView for posts made inside the event. Shared click listeners read the
 * model index stored on each child view to open an attendee page, open a full-screen photo or
 * toggle a like. A like is sent to the server, applied to the item at once, saved in the
 * background and then drawn; a failed request is queued for a later upload unless the server
 * reports the item missing.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several methods cast getModel() to SocialWallModel, so the model given to the constructor must
 * be a SocialWallModel even though the parameter type is only Model<List<FeedItem>>.
 */
public class SocialWallAdapter extends ADataSourceAdapter {
    /**
     * Used as the log tag when a Glide photo load fails.
     */
    static final String TAG = SocialWallAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;


    /**
     * Caches the child views of a feed row, found by id in bindViewHolder, so a recycled row does
     * not search for them again. Both post layouts share this holder. A field whose id a layout
     * lacks stays null, which is why postedPhoto is null-checked before use.
     */
    static class ViewHolder {
        TextView takenAtSession;
        TextView attendeeName;
        TextView timeElapsed;
        TextView feedCaption;
        ImageView postType;//like from twitter, instagram,
        RoundedLoadableImageView attendeeThumbnail; //set image view if the post is from twitter/instgram/text only post to empty circle
        ImageView photoType;//from twitter or instagram ...
        FlatRectangularLoadableImageView postedPhoto;
        FrameLayout photoFrameLayout;
        TextView sharedFromSession;
        TextView separator;
        Button likeButton;
    }
    /**
     * The context is held only through a WeakReference, so getContext() may later return null. The
     * bitmap handler is not set here; bindViewHolder passes whatever setBitmapHandler stored, or
     * null.
     */
    public SocialWallAdapter(Model<List<FeedItem>> model, Context context) {
        setModel(model);
        setContext(context);
    }

    /**
     * Returning false makes ListView ask isEnabled for each row, which is how the two leading rows
     * and rows whose parsed entity no longer exists become unclickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false; //still enable certain rows
    }

    @Override
    public boolean isEnabled(int position) {
        // Disable the padding and empty rows.
        if (position == 0 || position == 1) {
            return false;
        }

        // Parsed entities use model indexes, so adapter position 5 asks for entity 3.
        SocialWallModel model = (SocialWallModel)getModel();
        ParsedEntity entity = model.getParsedEntity(position - 2);
        // When the model has a parsed entity for the row, clickability follows whether that entity
        // still exists; otherwise the base adapter decides.
        if (entity != null) {
            return entity.exists();
        }

        return super.isEnabled(position);
    }


    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 have fixed types. Any other position reads the feed item at position -
        // 2. It is an IMAGE_ITEM only when the item has an object that reports an image, so text
        // posts and items with no object use DEFAULT_ITEM.
        switch (position) {
            case 0:
                return RowType.PADDING_ITEM.ordinal();
            case 1:
                return RowType.EMPTY_ITEM.ordinal();
            default:
                final FeedItem feedItem = (FeedItem) getItem(position - 2);
                final FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
                if (feedItemObject != null && feedItemObject.imageExist()) {
                    return RowType.IMAGE_ITEM.ordinal();
                }
                return RowType.DEFAULT_ITEM.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        // There are four types, one per RowType, so ListView keeps a separate recycle pool for
        // each and a recycled view always has the layout of its row type.
        return RowType.values().length;
    }

    @Override
    public int getCount() {
        // Even an empty model yields two rows, so the empty-state row at position 1 can still show
        // its message.
        return super.getCount() + 2;
    } // one padding header and one empty

    @Override
    public View getView(final int position, View view, ViewGroup container) {
        // Layouts are inflated with the container's context, not the weakly held adapter context.
        final Context context = container.getContext();
        if (context == null) {
            return null;
        }

        ViewHolder holder;
        // The type goes through typeFromOrdinal, so it matches the ordinal that getItemViewType
        // returned.
        RowType type = RowType.typeFromOrdinal(getItemViewType(position));

        // For a new padding or empty row, the view is returned at once with no holder or tag,
        // because those rows show no feed data.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            switch (type) {
                case PADDING_ITEM:
                    view = inflater.inflate(R.layout.list_header_padding, container, false);
                    return view;
                case EMPTY_ITEM:
                    view = inflateEmptyView(container);
                    return view;
                case IMAGE_ITEM:
                    view = inflater.inflate(R.layout.list_item_activity_feed_image_post, container, false);
                    break;
                case DEFAULT_ITEM:
                default:
                    view = inflater.inflate(R.layout.list_item_activity_feed_post, container, false);
                    break;
            }

            if (view == null) {
                return null;
            } else {
                // The holder is bound once and stored as the view's tag; later passes with a
                // recycled view read it back in the else branch.
                holder = new ViewHolder();
                bindViewHolder(holder, view);
                view.setTag(holder);
            }
        }
        else {
            // Only image and default rows reach their loading code with this holder. Recycled
            // padding and empty views have no tag, but neither of their cases reads the holder.
            holder = (ViewHolder) view.getTag();
        }

        switch (type) {
            case PADDING_ITEM:
                break;
            case EMPTY_ITEM:
                // The empty row is rebuilt on every pass, even when a view is recycled, because
                // whether the model is empty, and which message applies, can change between
                // passes.
                view = inflateEmptyView(container);
                break;
            case IMAGE_ITEM:
            case DEFAULT_ITEM:
            default:
                // loadView takes the model index, so adapter position 4 loads the feed item at
                // index 2.
                loadView(position - 2, holder, type);
                break;
        }

        return view;
    }

    /**
     * When the model has no items, inflates a one-message layout whose text depends on the state.
     * Disabled sharing is checked first, so its message wins even for a filtered model. Next comes
     * the filtered-model message, and otherwise the all-activity message. When the model has
     * items, it inflates row_null so position 1 still gets a view. It returns null when the
     * container or its context is missing.
     */
    private View inflateEmptyView(ViewGroup container) {
        if (container == null || container.getContext() == null) {
            return null;
        }

        View view;
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (getModel().isEmpty()) {
            view = inflater.inflate(R.layout.one_message_empty_list_view, container, false);
            if (view == null) {
                return null;
            }

            TextView emptyText = (TextView) view.findViewById(R.id.empty_view_text);
            if (emptyText != null) {
                if (SocialSharingHandler.isSharingDisabled()) {
                    emptyText.setText(com.pelnenix.bearing.R.string.social_sharing_not_enabled);
                } else if (((SocialWallModel)getModel()).getModelType() == SocialWallModel.Type.FILTERED) {
                    emptyText.setText(com.pelnenix.bearing.R.string.event_compass_my_compass_no_posts);
                } else {
                    emptyText.setText(com.pelnenix.bearing.R.string.event_compass_all_activity_no_posts);
                }
            }

        } else {
            // A non-empty model still needs a view at position 1, and row_null fills that slot.
            view = inflater.inflate(R.layout.row_null, container, false);
        }
        return view;
    }

    /**
     * Looks up every child once per inflated view and attaches the shared listeners. Per-row state
     * such as tags, visibility and enabled flags is set later in loadView and its branches.
     * attendeeThumbnail, attendeeName and likeButton are used without null checks, so both post
     * layouts must contain them.
     */
    private void bindViewHolder(ViewHolder holder, View view) {
        holder.takenAtSession = (TextView) view.findViewById(R.id.cc_social_feed_taken_at_session);
        holder.photoFrameLayout = (FrameLayout) view.findViewById(R.id.cc_social_feed_photo_framelayout);
        holder.postedPhoto = (FlatRectangularLoadableImageView) view.findViewById(R.id.cc_social_feed_photo);
        if (holder.postedPhoto != null) {
            // The photo, avatar and name all share one navigation listener. onClickAction tells
            // rows apart by the index loadView stores on each view.
            holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());
        }
        holder.photoType = (ImageView) view.findViewById(R.id.cc_social_feed_photo_type);
        holder.attendeeThumbnail = (RoundedLoadableImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());
        // Each avatar gets the adapter's current bitmap handler, or null if setBitmapHandler was
        // not called before the view was bound.
        holder.attendeeThumbnail.setBitmapHandler(getBitmapHandler());
        holder.postType = (ImageView) view.findViewById(R.id.cc_social_feed_post_type);
        holder.attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());
        holder.timeElapsed = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);
        holder.feedCaption = (TextView) view.findViewById(R.id.cc_social_feed_caption);
        holder.sharedFromSession = (TextView) view.findViewById(R.id.cc_social_feed_shared_from_session);
        holder.separator = (TextView) view.findViewById(R.id.cc_social_feed_separator);
        holder.likeButton = (Button) view.findViewById(R.id.cc_social_feed_like_button);
        // The like listener is shared too, and it reads the row's model index from the button tag.
        holder.likeButton.setOnClickListener(sharedLikeClickListener);
    }

    /**
     * position here is a model index, not an adapter position. This method fills the parts common
     * to all posts (avatar, name, caption, tags and elapsed time), then hands off to the branch
     * for social wall or event posts. Views are recycled, so any field this pass does not set
     * keeps what an earlier row left, for example name and avatar when the actor is null, or
     * caption when the object is null.
     */
    private void loadView(int position, ViewHolder holder, RowType type) {
        if (holder == null) {
            return;
        }

        Object item = getItem(position);
        // A non-FeedItem entry leaves the row exactly as it was last bound.
        if (!(item instanceof FeedItem)) {
            return;
        }

        FeedItem feedItem = (FeedItem) item;
        FeedItem.Actor actor = feedItem.getActor();

        // set the user's avatar
        if (actor != null) {
            // The avatar is loaded as a square, sized thumbnail built by getAvatarPhotoLoadable
            // from the actor's remote image URL.
            holder.attendeeThumbnail.load(getAvatarPhotoLoadable(actor.getRemoteImage()));
            holder.attendeeName.setText(actor.getDisplayName());
        }
        // set caption of the post or message if available
        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        if(feedItemObject != null){
            String caption = feedItemObject.getContent();
            // Both branches set visibility, because a recycled holder may come from a row in the
            // opposite state; a null or empty caption hides the view.
            if (TextUtils.isEmpty(caption)) {
            	holder.feedCaption.setVisibility(View.GONE);
            }else{
                holder.feedCaption.setText(caption);
                holder.feedCaption.setVisibility(View.VISIBLE);
            }         
        }
        // set layout based on whether it's shared post or event original post
        if ( feedItem.isSocialWallItem()){
        	loadSocialWallView( holder, feedItem, type);
        } else if (feedItem.isEventPostItem()) {
            loadEventPostView( holder, feedItem, type);
        }
        if(holder.attendeeName != null){
            // Tags hold the model index, which onClickAction and the like listener pass straight
            // to getItem.
            holder.attendeeName.setTag(position);
        }
        if(holder.attendeeThumbnail != null){
            holder.attendeeThumbnail.setTag(position);
        }
        // set tag on image view if it's a photo post
        if (holder.postedPhoto != null){
            // The photo view is the Glide target, and Glide's ViewTarget keeps its own request in
            // the view tag by default, so the index is stored in the view's separate position
            // field instead.
            holder.postedPhoto.setPosition(position);
        }
        // set tag on Like button
        if(holder.likeButton != null){
            holder.likeButton.setTag(position);
        }
        // set time ago
        holder.timeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(feedItem.getPublished()));

    }

    /**
     * For external social posts, this hides the like button and separator and removes and disables
     * the name and avatar click listeners. loadEventPostView turns these back on. Holders move
     * between both branches, so each branch must set every state it depends on. Photo rows show a
     * source badge over the photo; text rows show a tinted source icon beside the post.
     */
    private void loadSocialWallView(ViewHolder holder, FeedItem feedItem,RowType type) {
        holder.separator.setVisibility(View.GONE);
        holder.likeButton.setVisibility(View.GONE);
        holder.attendeeName.setOnClickListener(null);
        holder.attendeeThumbnail.setOnClickListener(null);
        holder.attendeeName.setEnabled(false); // disable attendee name and attendee thumbnail clicks
        holder.attendeeThumbnail.setEnabled(false);

        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        if(feedItemObject != null){
            // Resources come from the application context, so they are available even after the
            // adapter's weak context is gone.
            Resources resources = ApplicationDelegate.getContext().getResources();

            switch (type){
                case IMAGE_ITEM: // social wall left aligns the photo in the row
                    holder.takenAtSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.GONE);
                    
    				// Glide.with throws IllegalArgumentException when it cannot start a load, for
    				// example on a null context (which getContext returns once the weak reference
    				// clears). The failure is only logged, and the row is still drawn without its
    				// photo.
    				try {
						Glide.with(getContext()) //Context
						         .load(feedItemObject.getRemoteImage())
						         .centerCrop()
						         .placeholder(com.pelnenix.bearing.R.drawable.pre_load)
						         .crossFade()
						         .into(holder.postedPhoto);
					} catch (IllegalArgumentException e) {
						CCLogger.warn(TAG,"loadSocialWallView: " + e.getMessage());
					}
                    // Social wall photos do not open full screen: the listener attached in
                    // bindViewHolder is removed here, and loadEventPostView attaches it again for
                    // event photos.
                    holder.postedPhoto.setOnClickListener(null);
                    holder.postedPhoto.setClickable(false);
                    
                    holder.photoFrameLayout.setVisibility(View.VISIBLE);
                    holder.photoType.setVisibility(View.VISIBLE);
                    // The badge is chosen by object type: tweet, Instagram or Flickr. Any other
                    // type hides it.
                    if(FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()) {
                    	holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    }
                    else if(FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                    	holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    }
                    else if(FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                    	holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    }
                    else {
                    	holder.photoType.setVisibility(View.GONE);
                    }
                    // Multiplying by white leaves the badge's colors as they are, while the
                    // text-row branch multiplies the icon by a resource color.
                    Drawable drawable = holder.photoType.getDrawable();
                    if(drawable!=null){
                    	drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
                case DEFAULT_ITEM:
                default: // social wall right aligns the post with the post icon
                    // Text-only social posts have no session line and show the source icon beside
                    // the post instead of over a photo.
                    holder.sharedFromSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.VISIBLE);
                    // The same tint is applied whichever of the three source icons is shown.
                    int twitterIconColor = resources.getColor(R.color.cc_social_wall_twitter_icon);

                    // set the post type icon
                    if(FeedItem.ObjectType.TWEET == feedItemObject.getObjectType()){
                    	holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    }
                    else if(FeedItem.ObjectType.INSTAGRAM == feedItemObject.getObjectType()) {
                    	holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    }
                    else if(FeedItem.ObjectType.FLICKR == feedItemObject.getObjectType()) {
                    	holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    }
                    else{
                    	holder.postType.setVisibility(View.GONE);
                    }
                    Drawable dw = holder.postType.getDrawable();
                    if(dw!=null){
                    	dw.setColorFilter(twitterIconColor, PorterDuff.Mode.MULTIPLY);
                    }
            }


        }
    }

      /**
       * For posts made inside the event, this re-enables the name and avatar and attaches the
       * navigation listener again. The like button shows only when the object has a likes URL. The
       * session line is a gray prefix followed by the entity name. If the object or target is
       * null, only the listeners and postType are updated, and the like button, photo and session
       * text keep their recycled state.
       */
      private void loadEventPostView(ViewHolder holder, FeedItem feedItem,RowType type) {
        holder.postType.setVisibility(View.GONE);
        holder.attendeeName.setEnabled(true);
        holder.attendeeThumbnail.setEnabled(true);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());

        FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        FeedItem.Target target = feedItem.getTarget();

        if(feedItemObject != null && target != null ){
            // if no likeUrl field, disable the like button.
            // else enable the button and load like count
            if(TextUtils.isEmpty(feedItemObject.getLikesUrl())){
                holder.separator.setVisibility(View.GONE);
                holder.likeButton.setVisibility(View.GONE);
            }else{
                holder.separator.setVisibility(View.VISIBLE);
                holder.likeButton.setVisibility(View.VISIBLE);
                // loadLikeButton draws the count and liked state from the item.
                loadLikeButton(holder.likeButton, feedItem);
            }

            Resources resources = ApplicationDelegate.getContext().getResources();
            
            SocialWallModel model = (SocialWallModel)getModel();
            String feedEntityName;
            // The entity name comes from the model when the item is in it. Otherwise the active
            // event's name is used, and the model is asked anyway when there is no active event.
            if (model.feedItemExists(feedItem)) {
                feedEntityName = model.getEntityName(feedItem);
            } else {
                // Feed item is not in the model.
                // Show current event title in this case.
                Event currentEvent = ActiveEventHelper.getActiveEvent(getContext());
                if (currentEvent != null) {
                    feedEntityName = currentEvent.getName();
                } else {
                    feedEntityName = model.getEntityName(feedItem);
                }
            }

            switch (type){
                case IMAGE_ITEM: // event left aligns the photo in the event name
                    holder.photoType.setVisibility(View.GONE);

                    String takenAtSession = resources.getString(com.pelnenix.bearing.R.string.social_feed_taken_at);
                    // The span covers only the prefix: if the prefix has 9 characters, indices 0
                    // to 9 turn gray and the entity name after them keeps the default color.
                    SpannableStringBuilder sb = new SpannableStringBuilder(takenAtSession + feedEntityName);
                    //color the text with gray (taken at session)
                    sb.setSpan(new ForegroundColorSpan(resources.getColor(R.color.subtitle_override)), 0, takenAtSession.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.takenAtSession.setText(sb);
                    holder.takenAtSession.setVisibility(View.VISIBLE);

                    // set every child view
                    try {
						// As in the social wall branch, a Glide IllegalArgumentException is logged
						// and the row is drawn without its photo.
						Glide.with(getContext()) //Context
						        .load(feedItemObject.getRemoteImage())
						        .centerCrop()
						        .placeholder(com.pelnenix.bearing.R.drawable.pre_load)
						        .crossFade()
						        .into(holder.postedPhoto);
					} catch (IllegalArgumentException e) {
						CCLogger.warn(TAG,"loadEventPostView: " + e.getMessage());
					}
                    // Event photos open full screen through the shared listener, which reverses
                    // the removal made for social wall photos.
                    holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());

                    // Photo rows show their source in takenAtSession, so the shared-from line is
                    // hidden.
                    holder.sharedFromSession.setVisibility(View.GONE);
                    break;
                case DEFAULT_ITEM:
                default: // social wall right aligns the post in the event name
                    // Text rows show the same prefix-and-name text, with the prefix grayed over
                    // the range 0 to its length.
                    String sharedFrom = resources.getString(com.pelnenix.bearing.R.string.social_feed_shared_from);

                    SpannableStringBuilder sbSharedFrom = new SpannableStringBuilder(sharedFrom + feedEntityName);
                    //color the text with gray (shared from)
                    sbSharedFrom.setSpan(new ForegroundColorSpan(resources.getColor(R.color.subtitle_override)), 0, sharedFrom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.sharedFromSession.setText(sbSharedFrom);
                    holder.sharedFromSession.setVisibility(View.VISIBLE);
            }
        }
    }

    //like button click
    private void loadLikeButton(Button likeButton, FeedItem item) {
        // Draws the current like state, then attaches the shared like listener again; the listener
        // finds the item through the button's tag, which loadView sets after this call.
        updateLikeButton(likeButton, item);
        likeButton.setOnClickListener(sharedLikeClickListener);
    }

    /**
     * setBackground(Drawable) needs API 16, hence the TargetApi annotation. The method shows the
     * count, then picks the heart icon, background shape and text color by whether the current
     * user already likes the post. It is called when a row is bound and again after a like toggle
     * is saved. It reads feedItem.getObject() without a null check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void updateLikeButton(Button likeButton, FeedItem feedItem) {
        final FeedItem.FeedItemObject itemObject = feedItem.getObject();
        int likesCount = itemObject.getLikesTotalCount();
        updateLikeCount(likeButton, likesCount); // update like count even if user is not authenticated

        final Resources resources = getContext().getResources();

        // Liked: white heart, the already-liked shape and white text. Not liked: gray heart, the
        // plain like shape and gray text.
        if (itemObject.getLikesIncludesYou()) {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.white_heart, 0, 0, 0);
            likeButton.setBackground(resources.getDrawable(com.pelnenix.bearing.R.drawable.event_post_already_liked_button_shape));
            likeButton.setTextColor(resources.getColor(android.R.color.white));
        } else {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.gray_heart, 0, 0, 0);
            likeButton.setBackground(resources.getDrawable(com.pelnenix.bearing.R.drawable.event_post_like_button_shape));
            likeButton.setTextColor(resources.getColor(R.color.cc_event_post_like_button_grey_text));
        }
    }

    /**
     * A count of zero or less shows the plain like label. A positive count uses the plurals
     * resource with the count as both quantity and format argument, so in English 1 picks the
     * singular form and 3 the plural.
     */
    private void updateLikeCount(Button likeButton, int likesCount) {
        String likesInfo;
        if (likesCount <= 0) {
            likesInfo = getContext().getResources().getString(com.pelnenix.bearing.R.string.event_post_like);
        } else {
            likesInfo = getContext().getResources().getQuantityString(R.plurals.event_post_like_count, likesCount, likesCount);
        }
        likeButton.setText(likesInfo);
    }


    /**
     * Ordinals serve as the list's view type ids; getViewTypeCount returns values().length, so
     * every ordinal from 0 to 3 is in range.
     */
    private enum RowType {
        IMAGE_ITEM,
        DEFAULT_ITEM,
        PADDING_ITEM,
        EMPTY_ITEM;

        /**
         * Maps a view type id back to its constant. Any value that is not the padding, image or
         * empty ordinal, including DEFAULT_ITEM's own, yields DEFAULT_ITEM.
         */
        public static RowType typeFromOrdinal(int type) {
            return type == PADDING_ITEM.ordinal() ? PADDING_ITEM : type == IMAGE_ITEM.ordinal() ? IMAGE_ITEM : type == EMPTY_ITEM.ordinal() ? EMPTY_ITEM : DEFAULT_ITEM;
        }
    }

    /**
     * Avatars are square: the side length is a dimension resource in pixels, or 48 pixels when no
     * context or resources are available. The same value is passed as both width and height.
     */
    ILoadable getAvatarPhotoLoadable(String url) {
        int width = 48;
        if (getContext() != null && getContext().getResources() != null) {
            width = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        }

        return getPhotoLoadable(url, true, width, width);
    }

    /**
     * Wraps a ListLoadable for the URL, in the event database context and flagged as not an icon,
     * in a SizedLoadable. The pre_load drawable is shown as progress while the image loads, and
     * the result is sized to width by height.
     */
    ILoadable getPhotoLoadable(String url, boolean thumbnail, int width, int height) {
        ListLoadable recipe = new ListLoadable(null, url, DBContext.DBContextType.EVENT, thumbnail);
        recipe.setIcon(false);

        final ILoadable progress = new ResLoadable(com.pelnenix.bearing.R.drawable.pre_load);
        return new SizedLoadable(recipe, progress, width, height);
    }

    /**
     * Given to each avatar view as it is bound; views bound before setBitmapHandler is called keep
     * the old value.
     */
    private ILoadableHandler handler;

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    ILoadableHandler getBitmapHandler() {
        return handler;
    }

    /**
     * A WeakReference does not keep the Activity alive. getContext returns null once the context
     * is collected, or if setContext was never called.
     */
    private WeakReference<Context> contextRef;

    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    private View.OnClickListener sharedNavigationClickListener;
    public final View.OnClickListener getSharedNavigationClickListener(){
        // Created lazily on first use, then shared by every row's name, avatar and photo views.
        if (sharedNavigationClickListener == null) {
            sharedNavigationClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the clicked view's own context instead of the weak adapter context, and
                    // ignores the click when that context is null.
                    Context ctx = v.getContext();
                    if (ctx != null) {
                        onClickAction(v, ctx);
                    }
                }
            };
        }

        return sharedNavigationClickListener;
    }

    /**
     * Finds the model index from an Integer tag, or for the photo view from its position field,
     * which overrides the tag. It then dispatches by view id: the photo opens full screen, and the
     * avatar, name or any other id opens the attendee page. For example, tag 3 on the name view
     * leads to the attendee of the fourth item. The method returns false on every path.
     */
    public boolean onClickAction(View view, Context context) {

        int position = -1;
        Object tag = view.getTag();
        if(tag instanceof Integer){
            position =  (Integer) tag;
        }
        //cast to flatRectangularLoadableImageView
        if(view instanceof FlatRectangularLoadableImageView){
            position = ((FlatRectangularLoadableImageView)view).getPosition();
        }
        // A view with neither an Integer tag nor a photo position keeps -1 and is ignored here.
        if (position < 0 || position >= getCount()){
            return false;
        }
        FeedItem feedItem = (FeedItem) getItem(position);

        switch (view.getId() ) {
            case R.id.cc_social_feed_photo:
                navigateToPhoto(feedItem, context);
                break;
            case R.id.cc_social_feed_attendee_thumbnail:
            case R.id.cc_social_feed_attendee_name:
            default:
                navigateToAttendee(feedItem, context);
                break;
        }
        return false;
    }

    /**
     * Acts only when there is an actor and the context is a FragmentActivity. It needs an
     * AccessHandler fragment tagged "access_handler" in that activity. If the user is on the
     * attendee list or the event is not invite-only, the attendee is looked up by matching "ident"
     * to the actor. With no match, the oid stays empty and the URL is still built. Invite-only
     * events, when the user is not on the list, show the invite-or-request-access dialog instead.
     */
    private void navigateToAttendee(FeedItem feedItem, final Context context) {
        final FeedItem.Actor actor = feedItem.getActor();

        if(actor != null && context instanceof FragmentActivity){
            if (NavigationAccessController.isUserOnAttendeeList() || !NavigationAccessController.isEventInviteOnly()) {
                String attendeeOid = "";
                Attendee attendee = Attendee.findFirstByField(Attendee.class,"ident" ,actor.getIdent());
                if(attendee != null){
                    attendeeOid = attendee.getOid();
                }
                final String nxUrl = SocialSharingHandler.getNxUrlForContext("attendees", attendeeOid);
                // When no URL can be built, the click does nothing.
                if (!TextUtils.isEmpty(nxUrl)) {
                    // Signed-in users go straight to the page. Others get the join-attendee-list
                    // dialog: the positive button signs in with the URL as the destination, and
                    // the negative button opens the page anyway.
                    if (AuthenticationHelper.isAuthenticated()) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl));
                    } else {
                        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                        final AccessHandler accessHandler = (AccessHandler) fragmentManager.findFragmentByTag("access_handler");

                        AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
                            @Override
                            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                                //redirect to sign in page and will open the attendee page upon login
                                accessHandler.redirectToLoginPage(true, null, nxUrl, null);
                            }

                            @Override
                            public void doNegativeClick(AlertDialogFragment dialogFragment) {
                                //navigate to the attendee page
                                IntentBuilder intentBuilder = new IntentBuilder();
                                context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl));
                            }
                        };
                        Bundle localBundle = new Bundle();
                        // The bundle carries the same URL under "destination_url" for the dialog.
                        localBundle.putString("destination_url", nxUrl);
                        accessHandler.showJoinAttendeeListDialog(nxUrl, localBundle, delegate);
                    }
                }
            } else {
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                AccessHandler accessHandler = (AccessHandler) fragmentManager.findFragmentByTag("access_handler");
                accessHandler.showIWasInvitedOrRequestAccessDialog();
            }
        }
    }

    /**
     * Acts only when both the object and the target are present. The asset path is the remote URL
     * from the first occurrence of the selected event oid onward: with oid "E1", a URL ending
     * "/img/E1/p.jpg" gives "E1/p.jpg". No match, a match at index 0 or an empty oid leaves the
     * path empty.
     */
    private void navigateToPhoto(FeedItem feedItem, Context context) {
        final FeedItem.FeedItemObject feedItemObject = feedItem.getObject();
        final FeedItem.Target target = feedItem.getTarget();

        if(feedItemObject != null && target != null ){

            String remoteUrl = feedItemObject.getRemoteImage();
            String eventOid = Event.getSelectedEventOid();
            String assetPath = "";
            if (!TextUtils.isEmpty(eventOid)) {
                // find the position of the first instance of the event oid within the url
                int index = remoteUrl.indexOf(eventOid);

                // if found, use the path starting there; otherwise leave it empty
                if (index > 0) {
                    assetPath = remoteUrl.substring(index);
                }
            }
            // The loader receives one asset of type IMAGE_USER, with both its path and full URL,
            // and shows it at once.
            FullScreenImageLoader loader = new FullScreenImageLoader(context);
            Asset asset = new Asset();
            asset.setAssetType("IMAGE_USER");
            asset.setAssetPath(assetPath);
            asset.setAssetUrl(remoteUrl);

            loader.addAsset(asset);
            loader.show(asset);

        }
    }

    /**
     * An unauthenticated user in a FragmentActivity gets the access handler's LIKE sign-in flow
     * and nothing else changes. Otherwise the button tag gives the model index and the like is
     * toggled: a DELETE when the user already likes the post, a POST otherwise. The count and flag
     * change locally before the server answers. The item is then saved to the table for the model
     * type on a background thread, and the button is redrawn on the UI thread.
     */
    public final View.OnClickListener sharedLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity) {
                // Make sure we are signed in first.
                final FragmentManager fragmentManager = ((FragmentActivity) v.getContext()).getSupportFragmentManager();
                final AccessHandler handler = (AccessHandler) fragmentManager.findFragmentByTag("access_handler");

                // Prompt for login.
                handler.handleAccess(SyncableAction.LIKE, null, null, null);

            } else {
                final Object t = v.getTag();
                final Button likeButton = (Button) v;

                // Update the server.  Retry it later if fails.
                int index = (Integer) t;
                final FeedItem feedItem = (FeedItem) getItem(index);

                if(feedItem !=null){

                    final SocialWallModel.Type modelType = ((SocialWallModel)getModel()).getModelType();

                    final FeedItem.FeedItemObject object = feedItem.getObject();
                    if(object != null){
                        String likesUrl;
                        final QueuedShareItem queuedShareItem;
                        // The queued item repeats the method, likes URL, item oid and table of
                        // this request, so the sync client can replay the same change later.
                        if(object.getLikesIncludesYou()){
                            likesUrl = object.getLikesUrl();
                            queuedShareItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, likesUrl, feedItem.getOid(), FeedItem.tableNameForType(modelType));
                        }else{
                            likesUrl = object.getLikesUrl();
                            queuedShareItem = new QueuedShareItem(QueuedShareItem.Method.POST, likesUrl, feedItem.getOid(), FeedItem.tableNameForType(modelType));
                        }
                        final HttpClientResultCallback delegate = new HttpClientResultCallback() {
                            @Override
                            public void didStartRequest() {

                            }

                            @Override
                            public void didFinishRequest(int offset, HttpHeaders headers, Object content) {
                                if (content instanceof String) {
                                    (new AsyncTask<Object, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Object... params) {
                                            return null;
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
                                }
                            }

                            @Override
                            public void didFinishWithError(HubError error) {
                                // A null error or any code other than ITEM_NOT_FOUND queues the
                                // request for retry; ITEM_NOT_FOUND drops it.
                                if(error == null || HubError.HubErrorCode.ITEM_NOT_FOUND != error.getStatusCode()) {
                                    SynchronizationClient.getInstance().enqueueUpsyncItem(queuedShareItem);
                                }
                            }
                        };

                        if(object.getLikesIncludesYou()){
                            // remove from likes
                            final String deleteLikeUrl = likesUrl  + String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken());
                            final CompassHubHandler deleteLikeHubHandler = new CompassHubHandler();
                            deleteLikeHubHandler.doDelete(deleteLikeUrl, delegate);
                            // A count of 5 becomes 4 immediately. An error only queues a retry, so
                            // the local count is not restored.
                            feedItem.setLikesCount(object.getLikesTotalCount() - 1);
                        }else{
                            // add to likes
                            final JSONObject params = new JSONObject();
                            try {
                                // For a new like, the token travels in the JSON body instead of
                                // the URL.
                                params.put("access_token", AuthenticationHelper.getLocalAccessToken());
                                final CompassHubHandler createLikeHubHandler = new CompassHubHandler();
                                createLikeHubHandler.doCreate(likesUrl, params, delegate);
                            } catch (JSONException e) {
                            }
                            feedItem.setLikesCount(object.getLikesTotalCount() + 1);
                        }

                        // The flag flips last, so every check above reads the state from before
                        // the toggle.
                        feedItem.setLikesIncludesYou(!object.getLikesIncludesYou());
                    }
                    // The save runs on the thread pool even when the object was null;
                    // onPostExecute then redraws the button from the saved item on the UI thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            feedItem.save(modelType);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            updateLikeButton(likeButton, feedItem);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    };
}
