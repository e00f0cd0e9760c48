package com.pelnenix.bearing.game;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;

/**
 * A screen's game state: whether its viewing still has to be registered as a player action. The
 * game counts only when the app has the "game" feature and the event has its GAME feature.
 */
public class GameState implements Parcelable
{
    private final boolean gameEnabled;
    private boolean registerPlayerAction = true;

    public GameState(Event event)
    {
        gameEnabled = event != null && ApplicationSettings.isFeatureEnabled("game") && event.featureEnabled(Event.Feature.GAME);
    }

    private GameState(Parcel in)
    {
        gameEnabled = in.readInt() == 1;
        registerPlayerAction = in.readInt() == 1;
    }

    public boolean shouldRegisterPlayerAction()
    {
        return gameEnabled && registerPlayerAction;
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction)
    {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(gameEnabled ? 1 : 0);
        dest.writeInt(registerPlayerAction ? 1 : 0);
    }

    public static final Parcelable.Creator<GameState> CREATOR = new Parcelable.Creator<GameState>()
    {
        @Override
        public GameState createFromParcel(Parcel in)
        {
            return new GameState(in);
        }

        @Override
        public GameState[] newArray(int size)
        {
            return new GameState[size];
        }
    };
}
