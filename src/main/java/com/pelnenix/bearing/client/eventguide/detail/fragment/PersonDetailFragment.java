/*
 * Shows a person's details as one scrolling list, with sections for the main header, social links,
 * bio, polls, surveys, sessions the person presents at, contact info, photos, documents and tags.
 * onCreate restores any section data saved in the Bundle. buildOtherObjects builds only the
 * sections still null, wraps each non-empty one in a data binder, and stores the assembled
 * adapter. onFinishFetchingAllRelatedObjects attaches that adapter to the RecyclerView, restores
 * the scroll position and hides the progress bar. onPause captures the scroll state and
 * onSaveInstanceState writes it back out with the cached section data, so a recreated fragment can
 * skip rebuilding them.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.ContactInfoRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SocialNetworkDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactInfoRow;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersonDetailFragment extends ShareableDetailFragment<Person> implements PersonDetailMainCallback
{

    /**
     * Bundle keys used by onSaveInstanceState to write and by onCreate to read each cached
     * section. The list fields go in as Parcelable arrays, the rest as single Parcelables.
     */
    private static final String LIST_SAVE_RECYCLER_POSITION = "recycler_layout_position";
    private static final String MAIN_SECTION_PARCELABLE = "person_main_data";
    private static final String BIO_PARCELABLE = "person_bio_data";
    private static final String RELATED_PHOTOS_PARCELABLE = "related_photos";
    private static final String PRESENTING_AT_SESSIONS__PARCELABLE = "presenting_at";
    private static final String RELATED_POLL_PARCELABLE = "polls";
    private static final String RELATED_SURVEY_PARCELABLE = "surveys";
    private static final String CONTACT_INFO_PARCELABLE = "contact_info";
    private static final String DOCS_PARCELABLE = "person_docs";
    private static final String TAGS_PARCELABLE = "person_tags";

    /**
     * Each section field is null until it is either restored in onCreate or built in
     * buildOtherObjects. A null field is the signal to rebuild it, while an empty list means it
     * was built and has nothing to show.
     */
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;
    private List<SessionRow> presentingAtSessions;
    private List<ContactInfoRow> contactInfo;
    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;
    private ExpandableText bioData;
    private PersonDetailMainSection relatedMainData;
    private DetailPhotosModel relatedPhotos;
    /**
     * Assigned only at the end of buildOtherObjects, after every binder is added. It stays null if
     * the data model was null then.
     */
    private RecyclerViewListBindAdapter adapter;
    private BookmarkHelper bookmarkHelper;

    // Saved state to restore position in list
    private Parcelable listState;
    /**
     * Set in onFinishFetchingAllRelatedObjects. It stays null until the list is attached, which is
     * why onPause checks it before reading the layout state.
     */
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On first creation there is no Bundle, so every section stays null and buildOtherObjects
        // builds all of them.
        if (savedInstanceState != null)
        {
            listState = savedInstanceState.getParcelable(LIST_SAVE_RECYCLER_POSITION);
            relatedMainData = savedInstanceState.getParcelable(MAIN_SECTION_PARCELABLE);
            bioData = savedInstanceState.getParcelable(BIO_PARCELABLE);
            relatedPhotos = savedInstanceState.getParcelable(RELATED_PHOTOS_PARCELABLE);

            // Lists are saved as Parcelable arrays and converted back to typed lists here. A
            // missing key yields null, which leaves the field null so the section is rebuilt
            // later.
            Parcelable[] savedSessions = savedInstanceState.getParcelableArray(PRESENTING_AT_SESSIONS__PARCELABLE);
            if (savedSessions != null)
            {
                presentingAtSessions = SyncObject.restoreObjectFromParcelableArray(savedSessions, SessionRow.class);
            }

            Parcelable[] savedPolls = savedInstanceState.getParcelableArray(RELATED_POLL_PARCELABLE);
            if (savedPolls != null)
            {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(savedPolls, Survey.class);
            }

            Parcelable[] savedSurveys = savedInstanceState.getParcelableArray(RELATED_SURVEY_PARCELABLE);
            if (savedSurveys != null)
            {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(savedSurveys, Survey.class);
            }

            Parcelable[] savedContactInfo = savedInstanceState.getParcelableArray(CONTACT_INFO_PARCELABLE);
            if (savedContactInfo != null)
            {
                contactInfo = SyncObject.restoreObjectFromParcelableArray(savedContactInfo, ContactInfoRow.class);
            }

            Parcelable[] savedDocs = savedInstanceState.getParcelableArray(DOCS_PARCELABLE);
            if (savedDocs != null)
            {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(savedDocs, Asset.class);
            }

            Parcelable[] savedTags = savedInstanceState.getParcelableArray(TAGS_PARCELABLE);
            if (savedTags != null)
            {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(savedTags, Tag.class);
            }
        }

        // Created on every onCreate, whether or not state was restored.
        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void bottomButtonClicked(int buttonResId)
    {
        // The button ids used here are 0 for notes and 1 for bookmarks. Any other value is
        // ignored.
        switch (buttonResId)
        {
            // Note
            case 0:
                // The note editor opens only when actionRedirected reports that it did not take
                // over the NOTE action.
                if (!actionRedirected(SyncableAction.NOTE))
                {
                    showDetailEditNotesFragment();
                }
                break;
            // Bookmark
            case 1:
                // A login prompt appears only when the user is not authenticated and the
                // "loginToSyncBookmarks" setting is not enabled. In every other case the bookmark
                // toggles straight away.
                if (!AuthenticationHelper.isAuthenticated() && !AppSetting.settingEnabledForKey("loginToSyncBookmarks"))
                {
                    // Type 0 is the same value that onOptionalLoginIgnored checks for its bookmark
                    // case, so dismissing the prompt still toggles the bookmark.
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                }
                else
                {
                    toggleBookmark();
                }
                break;
        }
    }

    /**
     * Toggles the bookmark and updates the UI
     */
    private void toggleBookmark()
    {
        // Does nothing until the main section exists. The bookmark flag lives on that section.
        if (relatedMainData != null)
        {
            boolean newBookmarkState = !relatedMainData.isBookmarked();
            // The stored bookmark is updated asynchronously, and the local flag is flipped right
            // away without waiting for that write. The UI reflects the new state immediately.
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), newBookmarkState);
            relatedMainData.setIsBookmarked(newBookmarkState);
            // Index 0 is the main section, because buildOtherObjects always adds its binder first.
            // Change animations are turned off in onFinishFetchingAllRelatedObjects, so this
            // refresh redraws the row in place.
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    protected String getTableName()
    {
        // This table name keys the bookmark, note, tag and saved-photo lookups for this entity.
        return "people";
    }

    @Override
    Class getDataModelClass()
    {
        return Person.class;
    }

    @Override
    protected String setupTitleBarText()
    {
        // Returns null when the fragment has no activity, and then no title is set. With an
        // activity but no data model the title is set to an empty string.
        String result = null;

        if (getActivity() != null)
        {
            if (getDataModel() != null)
            {
                result = getDataModel().displayName();
            }
            else
            {
                result = "";
            }

            getActivity().setTitle(result);
        }

        return result;
    }

    @Override
    protected void onOptionalLoginIgnored(AlertDialogFragment alertDialog)
    {
        Bundle args = alertDialog.getArguments();
        
        if (args != null)
        {
            // Reads back the dialog type that was passed when the login prompt was shown. Only the
            // bookmark case, 0, is handled.
            int loginType = args.getInt("optionalLoginDialogType");
            switch (loginType)
            {
                // Bookmark
                case 0:
                    toggleBookmark();
                    break;
            }
        }
    }

    @Override
    protected SocialSharingListener getPhotoSharingListener()
    {
        return null;
    }

    /**
     * Builds all the other objects required by the fragment. Always call
     * super.buildOtherObjects(savedInstanceState) when implementing this method in a child class.
     */
    @Override
    protected void buildOtherObjects(Bundle savedInstanceState)
    {
        super.buildOtherObjects(savedInstanceState);

        // Without a data model no adapter is built, and adapter stays null.
        if (getDataModel() != null)
        {
            // The order in which binders are added here is the order of the rows on screen.
            List<RecyclerViewDataBinder> rowDataBinders = new ArrayList<>();
            RecyclerViewListBindAdapter recyclerAdapter = new RecyclerViewListBindAdapter();

            // Main Section
            if (relatedMainData == null)
            {
                relatedMainData = buildMainSection();
            }
            // The callback is attached on every build, including when the section was restored
            // from the Bundle.
            relatedMainData.setDetailMainCallback(this);

            // The note flag is looked up again on every build, even for a restored section, so the
            // header reflects a note added since the state was saved.
            boolean hasNote = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getTableName(), getOid()) != null;
            relatedMainData.setHasNote(hasNote);

            rowDataBinders.add(new PersonMainSectionDataBinder(recyclerAdapter, relatedMainData));

            // Social
            if (!TextUtils.isEmpty(getDataModel().getLinkedinUrl()) || !TextUtils.isEmpty(getDataModel().getFacebookUrl()) || !TextUtils.isEmpty(getDataModel().getTwitterUrl()))
            {
                rowDataBinders.add(new SocialNetworkDataBinder(recyclerAdapter, getDataModel()));
            }

            // Bio
            if (bioData == null)
            {
                // A restored ExpandableText is reused and only a missing one is rebuilt from the
                // bio. The header and text rows are added only when that text is non-empty.
                bioData = new ExpandableText(getDataModel().getBio());
            }
            if (!TextUtils.isEmpty(bioData.getText()))
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.cc_bio)));
                rowDataBinders.add(new DescriptiveTextDataBinder(recyclerAdapter, bioData));
            }

            if (relatedTags == null)
            {
                relatedTags = buildTags();
            }
            // Tag names are collected into a set and passed to the poll and survey lookups. Tags
            // are built before those sections so the set is ready.
            HashSet<String> tags = new HashSet<>(relatedTags.size());
            for (Tag tag : relatedTags)
            {
                tags.add(tag.getName());
            }

            // Polls
            Event activeEvent = ActiveEventHelper.getActiveEvent(this);

            // Polls and surveys come from the same lookup and differ only in the SurveyType
            // passed, POLLING or STANDARD. Each gets its own header and binder.
            if (relatedPolls == null)
            {
                relatedPolls = buildPolls(tags, activeEvent);
            }
            if (!relatedPolls.isEmpty())
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.cc_polls)));
                rowDataBinders.add(new SurveyPollDataBinder(recyclerAdapter, relatedPolls, getDataModel()));
            }

            // Surveys
            if (relatedSurveys == null)
            {
                relatedSurveys = buildSurveys(tags, activeEvent);
            }
            if (!relatedSurveys.isEmpty())
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.cc_surveys)));
                rowDataBinders.add(new SurveyPollDataBinder(recyclerAdapter, relatedSurveys, getDataModel()));
            }

            // Presenting At Sessions
            if (presentingAtSessions == null)
            {
                presentingAtSessions = buildPresentingAtSessions();
            }
            if (!presentingAtSessions.isEmpty())
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.person_detail_presenting_at_section_header)));
                rowDataBinders.add(new SessionRowDataBinder(recyclerAdapter, presentingAtSessions));
            }

            // Contact Information
            if (contactInfo == null)
            {
                contactInfo = buildContactInfoData();
            }
            if (!contactInfo.isEmpty())
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.detail_contact_info_section_header)));
                rowDataBinders.add(new ContactInfoRowDataBinder(recyclerAdapter, contactInfo));
            }

            // Photos
            if (relatedPhotos == null)
            {
                // A new model is filled only with the person's detail image assets. The section
                // appears when plannerPhotosCount is above zero.
                relatedPhotos = new DetailPhotosModel();
                relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
            }
            if (relatedPhotos.plannerPhotosCount() > 0)
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.cc_photos)));
                rowDataBinders.add(new PhotoDataBinder(recyclerAdapter, relatedPhotos, "people", getOid(), getActivity()));
            }

            // Documents
            List<Asset> docs = buildDocuments();
            if (!docs.isEmpty())
            {
                rowDataBinders.add(new SectionHeaderDataBinder(recyclerAdapter, getString(com.pelnenix.bearing.R.string.cc_documents)));
                rowDataBinders.add(new DocsDataBinder(recyclerAdapter, docs));
            }

            // Tags
            if (relatedTags != null && !relatedTags.isEmpty())
            {
                // The "%s" in the link template sits in the tag_oid query parameter. The template
                // presumably gets filled per tag by the binder, which is not shown here.
                rowDataBinders.add(new TagDataBinder(recyclerAdapter, relatedTags, "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20", getTableName()));
            }

            recyclerAdapter.addAllBinder(rowDataBinders);
            adapter = recyclerAdapter;
        }
    }

    private PersonDetailMainSection buildMainSection()
    {
        // The image URL is null when the person has no main image asset.
        Asset asset = getDataModel().imageMainAsset();

        // hasNote starts out false here. buildOtherObjects overwrites it right after with the real
        // lookup.
        return new PersonDetailMainSection.Builder()
            .name(getDataModel().displayName())
            .jobTitle(getDataModel().getTitle())
            .organization(getDataModel().getOrganization())
            .imageUrl(asset != null ? asset.getAssetUrl() : null)
            .isBookmarked(Bookmark.isBookmark(getTableName(), getOid()))
            .hasNote(false)
            .build();
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects()
    {
        super.onFinishFetchingAllRelatedObjects();

        View rootView = getView();
        if (rootView != null)
        {
            // This method relies on buildOtherObjects having assigned adapter. If it hasn't, the
            // list is given a null adapter.
            recyclerView = (RecyclerView) rootView.findViewById(R.id.view_detail_main_recyclerview);
            RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
            // With change animations off, notifyItemChanged on a bookmark toggle redraws the
            // header in place instead of cross-fading it.
            if (anim instanceof SimpleItemAnimator)
            {
                ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

            // The layout manager and adapter are set first so that the restored scroll position
            // applies to populated rows.
            if (listState != null)
            {
                // Restore scroll position
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }

            ProgressBar loader = (ProgressBar) rootView.findViewById(R.id.view_detail_main_progressbar);
            loader.setVisibility(View.GONE);
        }
    }

    private List<Survey> buildPolls(Set<String> tags, Event activeEvent)
    {
        // When the event has the POLL feature disabled this returns an immutable empty list, so
        // the section is skipped without a lookup.
        if (!activeEvent.featureEnabled(Event.Feature.POLL))
        {
            return Collections.emptyList();
        }
        else
        {
            return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.POLLING);
        }
    }

    private List<Survey> buildSurveys(Set<String> tags, Event activeEvent)
    {
        // Mirrors buildPolls, but checks the SURVEY feature and requests STANDARD surveys.
        if (!activeEvent.featureEnabled(Event.Feature.SURVEY))
        {
            return Collections.emptyList();
        }
        else
        {
            return Survey.getRelatedSurveys(getDataModel(), tags, Survey.SurveyType.STANDARD);
        }
    }

    private List<SessionRow> buildPresentingAtSessions()
    {
        // Looks up sessions of type PRESENTING by the person's oid.
        return SessionRow.getSessions(SessionRow.SessionType.PRESENTING, getDataModel().getOid());
    }

    private List<ContactInfoRow> buildContactInfoData()
    {
        // Rows are appended in a fixed order: address, work phone, mobile phone, other phone, then
        // email and website groups. Any field that is empty or null is skipped.
        List<ContactInfoRow> contactInfoList = new ArrayList<>();
        String dataStr;

        // Address
        dataStr = InformationFormatter.formatAddress(getDataModel());
        if (!TextUtils.isEmpty(dataStr))
        {
            contactInfoList.add(buildContactInfoRow(1, getString(com.pelnenix.bearing.R.string.detail_contact_info_address), dataStr));
        }

        // Work Phone
        dataStr = getDataModel().getPhoneWork();
        if (!TextUtils.isEmpty(dataStr))
        {
            contactInfoList.add(buildContactInfoRow(3, getString(com.pelnenix.bearing.R.string.detail_contact_info_work_phone), dataStr));
        }

        // Mobile Phone
        dataStr = getDataModel().getPhoneMobile();
        if (!TextUtils.isEmpty(dataStr))
        {
            contactInfoList.add(buildContactInfoRow(3, getString(com.pelnenix.bearing.R.string.detail_contact_info_mobile_phone), dataStr));
        }

        // Other Phone
        dataStr = getDataModel().getPhoneOther();
        if (!TextUtils.isEmpty(dataStr))
        {
            // The other phone row takes its title from the person's phone-type field rather than a
            // string resource.
            contactInfoList.add(buildContactInfoRow(3, getDataModel().getPhoneOtherType(), dataStr));
        }

        // Email
        String email = getDataModel().getEmail();
        String email2 = getDataModel().getEmail2();
        // Each email or website group is a type 0 title row, then one row per non-empty value,
        // then a type 0 row with an empty title. For example, an email but no email2 gives three
        // rows: title, the address, and the blank row.
        if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(email2))
        {
            contactInfoList.add(buildContactInfoRow(0, getString(com.pelnenix.bearing.R.string.detail_contact_info_email), null));
            if (!TextUtils.isEmpty(email))
            {
                contactInfoList.add(buildContactInfoRow(2, null, email));
            }
            if (!TextUtils.isEmpty(email2))
            {
                contactInfoList.add(buildContactInfoRow(2, null, email2));
            }

            // Add empty row
            contactInfoList.add(buildContactInfoRow(0, "", null));
        }

        // Website
        String website = getDataModel().getWebsite();
        String website2 = getDataModel().getWebsite2();
        if (!TextUtils.isEmpty(website) || !TextUtils.isEmpty(website2))
        {
            contactInfoList.add(buildContactInfoRow(0, getString(com.pelnenix.bearing.R.string.detail_contact_info_website), null));
            if (!TextUtils.isEmpty(website))
            {
                contactInfoList.add(buildContactInfoRow(4, null, website));
            }
            if (!TextUtils.isEmpty(website2))
            {
                contactInfoList.add(buildContactInfoRow(4, null, website2));
            }

            // Add empty row
            contactInfoList.add(buildContactInfoRow(0, "", null));
        }

        return contactInfoList;
    }

    /**
     * Type, title and detail pass straight to the ContactInfoRow builder. Either text may be null,
     * as the title-only and value-only rows show.
     */
    private ContactInfoRow buildContactInfoRow(int type, String title, String info)
    {
        return new ContactInfoRow.Builder().type(type).title(title).detail(info).build();
    }

    private List<Asset> buildDocuments()
    {
        List<Asset> docs = new ArrayList<>();
        String assetType;
        for (Asset asset : getDataModel().documentAssets())
        {
            assetType = asset.getAssetType();
            // The match is an exact, case-sensitive comparison with "DOCUMENT". Assets with any
            // other type, or a null type, are left out.
            if ("DOCUMENT".equals(assetType))
            {
                docs.add(asset);
            }
        }

        return docs;
    }

    private List<Asset> buildPlannerCreatedPhotos()
    {
        return getDataModel().imageDetailAssets();
    }

    private List<Tag> buildTags()
    {
        // Tags come back sorted by name, ignoring case, through the SQL NOCASE collation.
        String orderBy = "name COLLATE NOCASE ASC";
        return Tag.getRelatedTagsForEntity(getTableName(), getOid(), orderBy);
    }

    /**
     * Handles the case where getDataModel() returns null.
     *
     * @return String - The person's display name, or null if there is no data model.
     */
    @Override
    protected String getDetailContentTitle()
    {
        return getDataModel() != null ? getDataModel().displayName() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // listState holds whatever onPause last captured, and stays null if the list was never
        // attached.
        outState.putParcelable(LIST_SAVE_RECYCLER_POSITION, listState);
        outState.putParcelable(MAIN_SECTION_PARCELABLE, relatedMainData);
        outState.putParcelable(BIO_PARCELABLE, bioData);
        outState.putParcelable(RELATED_PHOTOS_PARCELABLE, relatedPhotos);

        // Related Sessions
        Parcelable[] sessionParcels = presentingAtSessions != null ? presentingAtSessions.toArray(new SessionRow[presentingAtSessions.size()]) : null;
        outState.putParcelableArray(PRESENTING_AT_SESSIONS__PARCELABLE, sessionParcels);

        // Related Polls
        Parcelable[] pollParcels = relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null;
        outState.putParcelableArray(RELATED_POLL_PARCELABLE, pollParcels);

        // Related Surveys
        Parcelable[] surveyParcels = relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()]) : null;
        outState.putParcelableArray(RELATED_SURVEY_PARCELABLE, surveyParcels);

        // Contact Info
        Parcelable[] contactInfoParcels = contactInfo != null ? contactInfo.toArray(new ContactInfoRow[contactInfo.size()]) : null;
        outState.putParcelableArray(CONTACT_INFO_PARCELABLE, contactInfoParcels);

        // Docs
        Parcelable[] docParcels = relatedDocs != null ? relatedDocs.toArray(new Asset[relatedDocs.size()]) : null;
        outState.putParcelableArray(DOCS_PARCELABLE, docParcels);

        // Tags
        Parcelable[] tagParcels = relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null;
        outState.putParcelableArray(TAGS_PARCELABLE, tagParcels);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (recyclerView != null)
        {
            // Captures the scroll position here, because recyclerView is only available while the
            // view exists. onSaveInstanceState and the next attach reuse this value.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

}
