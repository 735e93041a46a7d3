/*
 * Describes a background by the id of its source, whether it is a video, and a JSON object holding
 * that source's own data. It crosses processes as a Parcel holding an int, a byte and a JSON
 * string, in that order. It is stored as JSON text with the keys sourceId, isVideo and user, and
 * both forms carry the same three values.
 */
package org.ralderel.rainpaper.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BackgroundMetadata implements Parcelable {
    /**
     * Held by reference, not copied, so changes made through getUserObject show up in later toJson
     * and parcel output.
     */
    private JsonObject mUserObject;
    private boolean mIsVideo;
    private int mSourceId;

    public BackgroundMetadata( int sourceId, boolean isVideo ) {
        mSourceId = sourceId;
        mIsVideo = isVideo;
        // Defaults to an empty object so toJson and writeToParcel always have something to write.
        mUserObject = new JsonObject();
    }

    public BackgroundMetadata( int sourceId, boolean isVideo, JsonObject user ) {
        mSourceId = sourceId;
        mIsVideo = isVideo;
        mUserObject = user;
    }
    
    private BackgroundMetadata( Parcel in ) {
        readFromParcel( in );
    }
    
    /**
     * Example: {"sourceId":3,"user":{}} gives source 3, not a video, with an empty user object;
     * sourceId and user must be present, while a missing isVideo means false.
     */
    public static BackgroundMetadata fromJson( String json ) {
        JsonElement element = JsonParser.parseString( json );
        if ( element == null ) return null;

        // Throws if the text is valid JSON but not an object.
        JsonObject object = element.getAsJsonObject();
        JsonElement isVideo = object.get( "isVideo" );
        return new BackgroundMetadata( object.get( "sourceId" ).getAsInt(),
                                       isVideo != null && isVideo.getAsBoolean(),
                                       object.get( "user" ).getAsJsonObject() );
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    public int getSourceId() {
        return mSourceId;
    }
    
    public JsonObject getUserObject() {
        return mUserObject;
    }
    
    public boolean isVideo() {
        return mIsVideo;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes, int then byte then string, so any change
     * must be made to both methods.
     */
    public void readFromParcel( Parcel in ) {
        mSourceId = in.readInt();
        mIsVideo = in.readByte() != 0;
        mUserObject = JsonParser.parseString( in.readString() ).getAsJsonObject();
    }
    
    public String toJson() {
        JsonObject object = new JsonObject();
        object.addProperty( "sourceId", mSourceId );
        object.addProperty( "isVideo", mIsVideo );
        object.add( "user", mUserObject );
        
        return object.toString();
    }
    
    @Override public void writeToParcel( Parcel dest, int flags ) {
        dest.writeInt( mSourceId );
        dest.writeByte( (byte) ( mIsVideo ? 1 : 0 ) );
        dest.writeString( mUserObject.toString() );
    }
    
    /**
     * Used by IBackgroundSource's typed-read helper in this package to rebuild metadata sent with
     * saveImage.
     */
    static final Parcelable.Creator<BackgroundMetadata> CREATOR = new Parcelable.Creator<BackgroundMetadata>() {
        @Override public BackgroundMetadata createFromParcel( Parcel in ) {
            return new BackgroundMetadata( in );
        }
        
        @Override public BackgroundMetadata[] newArray( int size ) {
            return new BackgroundMetadata[ size ];
        }
    };
}
