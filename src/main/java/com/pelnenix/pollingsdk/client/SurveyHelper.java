/*
 * Starts a polling SDK survey or poll for the selected event, optionally tied to a session,
 * organization or person, and reports the launch result to the user. An instance holds the survey,
 * the related entity and an Activity context. Its launchSurvey checks app and event feature
 * switches, builds a survey context and entity metadata, then hands off to the static
 * launchSurvey. The static method logs an analytics action, then either starts an SDK launch with
 * this instance as the LaunchStatus callback or reports NOT_READY at once. The static
 * isPreparingToLaunchSurvey flag is shared by every instance: it is set before an SDK launch and
 * cleared in call, so a second launch is blocked while one is pending.
 */
package com.pelnenix.pollingsdk.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.cvent.pollingsdk.PollingSDK;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Helper for launching surveys
 *
 */

public class SurveyHelper implements LaunchStatus {
    private static final String TAG = SurveyHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;
    public final Survey survey;
    public final SyncObject relatedEntity;
    /**
     * Held weakly so that a pending SDK launch does not keep a closed Activity alive;
     * getActivityContext returns null once the context has been collected.
     */
    public final WeakReference<Context> activityContextRef;
    /**
     * Stays "unknown" when survey is null, so call falls through to the generic survey-unavailable
     * message.
     */
    private String surveyType = "unknown";
    /**
     * Shared across all instances: true from the start of an SDK launch until call runs, and the
     * static launchSurvey refuses another launch while it is set.
     */
    public static boolean isPreparingToLaunchSurvey = false;

    public SurveyHelper(Survey survey, SyncObject relatedEntity, Context activityContext) {
        this.survey = survey;
        this.relatedEntity = relatedEntity;
        this.activityContextRef = new WeakReference<Context>(activityContext);
    }
    
    private Context getActivityContext() {
    	return activityContextRef.get();
    }
    
    public void launchSurvey() {
       // With no selected event the method does nothing: no dialog, no analytics and no callback.
       Event event = Event.getSelectedEvent();
       UUID surveyContext = null;
       if(event != null) {

           if (this.survey != null) {
        	   surveyType = survey.getSurveyType();
        	   // The context UUID is built only when the survey has an SDK id; without one it
        	   // stays null and the static launchSurvey reports NOT_READY.
        	   if (survey.getCventSurveyId() != null) {
                   surveyContext = Survey.generateSurveyContext(event.getOid(), survey.getCventSurveyId().toString(), 
                           this.relatedEntity == null ? null : this.relatedEntity.getOid());
        	   }
           }
           
           
           // With polling on, each type is gated by its own event feature, with types compared
           // ignoring case. For example, a "standard" survey on an event with SURVEY off shows the
           // survey message, while a "polling" one checks POLL instead. With polling off, only the
           // event's SURVEY feature is checked, whatever the type.
           if(ApplicationSettings.isFeatureEnabled("polling")){
               if(!event.featureEnabled(Event.Feature.SURVEY) && Survey.SurveyType.STANDARD.value().equalsIgnoreCase(surveyType)) {
                    showErrorDialog(R.string.message_survey_not_available);
                    return;
               }
               if(!event.featureEnabled(Event.Feature.POLL) && Survey.SurveyType.POLLING.value().equalsIgnoreCase(surveyType)) {
                   showErrorDialog(R.string.message_poll_not_available);
                   return;
              } 
           }else if(!ApplicationSettings.isFeatureEnabled("polling")&&!event.featureEnabled(Event.Feature.SURVEY)){
               showErrorDialog(R.string.message_survey_not_available);
               return; 
           }
           
           
           if(DEBUG) {
               CCLogger.log(TAG, String.format("launchSurvey id = %s, surveycontext = %s",
                       this.survey != null ? this.survey.getCventSurveyId() : null, surveyContext));
           }
           
           String capturedName = null;
           String primaryObjectType = null;
           Map<String, Object> metadata = new HashMap<String, Object>();
           if (this.relatedEntity != null) {
               if (this.relatedEntity instanceof Session) {
                   Session session = (Session)this.relatedEntity;
                   // US locale and the event's time zone keep the captured start time the same
                   // whatever the device's locale or zone.
                   SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
                   dateFormatter.setTimeZone(Event.getSelectedEventTimeZone());
                   capturedName = String.format("%s %s", session.getName(), dateFormatter.format(session.getStartDatetime()));
                   primaryObjectType = "activities";
               }
               else if (this.relatedEntity instanceof Organization) {
                   Organization organization = (Organization)this.relatedEntity;
                   capturedName = organization.getOrganizationName();
                   primaryObjectType = "organizations";
               }
               else if (this.relatedEntity instanceof Person) {
                   Person person = (Person)this.relatedEntity;
                   capturedName = person.getDisplayName();
                   // Falls back to first and last name when the display name is null or empty.
                   if (TextUtils.isEmpty(capturedName)) {
                       capturedName = String.format("%s %s", person.getFirstName(), person.getLastName());
                   }
                   primaryObjectType = "people";
               }
                
               // A Session is reported as "Activity" outside the client.
                if (this.relatedEntity instanceof Session) {
                    metadata.put("entityType", "Activity");
                }
                else {
                    metadata.put("entityType", this.relatedEntity.getClass().getSimpleName());
                }
                metadata.put("entityOid", this.relatedEntity.getOid());
                metadata.put("capturedName", capturedName);
           }
           // primaryObjectType stays null for entity types other than the three above, but the
           // entity's class name and oid still go into metadata.
           SurveyHelper.launchSurvey(this.survey, surveyContext, metadata, this.relatedEntity != null ? this.relatedEntity.getOid() : null, primaryObjectType, event, this);
       }
    }
    
    @Override
    public void call(LaunchStateEnum state) {
        // If the Activity is gone or finishing, no dialog or new Activity can be shown, so the
        // flag is cleared and the result is dropped.
        if(getActivityContext() == null || ((getActivityContext() instanceof Activity) && ((Activity)getActivityContext()).isFinishing())) {
            CCLogger.error(TAG, "context of SurveyHelper is null, or activity context is finishing");
            isPreparingToLaunchSurvey = false;
            return;
        }
        if(DEBUG) {
            CCLogger.log(TAG, "launch survey status: " + state.toString());
        }
        switch (state) {
        // The context is cast to Activity here, and the result of PollingSDKActivity comes back to
        // that Activity under request code 2937.
        case SUCCESS:
            ((Activity) getActivityContext()).startActivityForResult(new Intent(getActivityContext(), PollingSDKActivity.class),
                    2937);
            break;

        default:
        	// Any other state is a failure. With polling on, only an exact "polling" type gets the
        	// poll message and every other type gets the survey message; with polling off, the
        	// survey message is always shown.
        	if(ApplicationSettings.isFeatureEnabled("polling")){
	            if(Survey.SurveyType.STANDARD.value().equals(this.surveyType)) {
	                showErrorDialog(R.string.message_survey_not_available);
	            } else if (Survey.SurveyType.POLLING.value().equals(this.surveyType)) {
	                showErrorDialog(R.string.message_poll_not_available);
	            } else {
	                showErrorDialog(R.string.message_survey_not_available);
	            }
        	}else{
        		showErrorDialog(R.string.message_survey_not_available);
        	}
            break;
        }
        // Cleared after both outcomes so that the next launch is allowed.
        isPreparingToLaunchSurvey = false;
    }
    
    /**
     * Show simple alert dialog
     * @param stringId message string resource
     */
    public void showErrorDialog(int stringId) {
        SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(getActivityContext(), stringId, android.R.string.ok, null);
    }
    
    
    /**
     * Launch Cvent Survey
     * @param survey Cvent Survey
     * @param surveyContext Survey context
     * @param metadata Metadata as {Key,Value}
     * @param primaryObjectKey Primary object key (can be null)
     * @param primaryObjectType Primary object type (can be null)
     * @param activeEvent Event
     * @param launchStateCallback Callback
     */
    public static void launchSurvey(Survey survey, UUID surveyContext, Map<String, Object> metadata, String primaryObjectKey, String primaryObjectType, Event activeEvent, LaunchStatus launchStateCallback) {
        if(null != survey) {
            // Analytics are logged for every non-null survey, even when the launch below is
            // refused or not ready.
            AnalyticsEngine.logEventSurveyAction(activeEvent, survey, primaryObjectKey, primaryObjectType);
        }
        if(null!= survey && survey.isLive() && null != survey.getCventSurveyId()) {
            // A pending launch blocks this one: only a warning is logged, and the callback is
            // never invoked for this request.
            if(isPreparingToLaunchSurvey) {
                CCLogger.warn(TAG, "prevent surveyId " + survey.getCventSurveyId()
                       + " from launch because there is other survey during launching state"); 
            } else {
                if(DEBUG) {
                    CCLogger.log(TAG, "launch survey with surveyId = " + survey.getCventSurveyId() + ", surveyContext = " + surveyContext);
                }
                // Set before launching so that a second request arriving before the SDK answers is
                // refused; the callback's call clears it.
                isPreparingToLaunchSurvey = true;
                PollingSDK.launch(survey.getCventSurveyId(), surveyContext, metadata, launchStateCallback);
            }
        } else {
            // call resets the flag to false, so its previous value is saved and restored: a
            // NOT_READY report for this survey must not release the guard held by another pending
            // launch.
            boolean otherLaunchPending = isPreparingToLaunchSurvey;
            launchStateCallback.call(LaunchStateEnum.NOT_READY);
            isPreparingToLaunchSurvey = otherLaunchPending;
        }
    }
}
