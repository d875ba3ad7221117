/*
 * Represents one question type with an id, an icon string and a type name, and parses
 * data.typeList from a response body into a list of them. format reads code and msg, maps each
 * element's id, icon and typename, and passes the list to ResultBody.create. A body without a data
 * object gives a result with no list. Instances also travel through a Parcel.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionTypeList implements Parcelable {
    private String icon;
    private int id;
    private String typename;

    public QuestionTypeList() {
    }

    /**
     * The Parcel order is icon, typename, id, which differs from the field declaration order. It
     * must stay identical to writeToParcel, or values land in the wrong fields.
     */
    protected QuestionTypeList(Parcel in) {
        icon = in.readString();
        typename = in.readString();
        id = in.readInt();
    }

    public static final Creator<QuestionTypeList> CREATOR = new Creator<QuestionTypeList>() {
        @Override
        public QuestionTypeList createFromParcel(Parcel in) {
            return new QuestionTypeList(in);
        }

        @Override
        public QuestionTypeList[] newArray(int size) {
            return new QuestionTypeList[size];
        }
    };

  public static ResultBody<List<QuestionTypeList>> format(String body) throws JSONException {
    ResultBody<List<QuestionTypeList>> resultBody;
    JSONObject jsonObject = new JSONObject(body);
    int code = jsonObject.optInt("code");
    String msg = jsonObject.optString("msg");
    if (jsonObject.has("data")
        && jsonObject.optJSONObject("data") != null) {
      List<QuestionTypeList> questionTypes = new ArrayList<>();
      JSONObject jData = jsonObject.optJSONObject("data");
      JSONArray typeArray = null;
      if (jData != null) {
          typeArray = jData.optJSONArray("typeList");
      } else {
          typeArray = new JSONArray();
      }
      // A missing or non-array typeList leaves typeArray null, so the loop runs zero times and an
      // empty list is returned.
      for(int i = 0; i < (typeArray != null ? typeArray.length() : 0);i++){
          JSONObject object = typeArray.optJSONObject(i);
          QuestionTypeList questionType = new QuestionTypeList();
          // Missing keys read as 0 for id and "" for icon and typename.
          questionType.setId(object.optInt("id"));
          questionType.setIcon(object.optString("icon"));
          questionType.setTypename(object.optString("typename"));
          questionTypes.add(questionType);
      }
        resultBody = ResultBody.create(questionTypes, code, msg);
      } else {
          resultBody = ResultBody.create(code, msg);
      }
        return resultBody;
    }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getIcon() {
    return icon;
  }

  public int getId() {
    return id;
  }

  public String getTypename() {
    return typename;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setTypename(String typename) {
    this.typename = typename;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(icon);
    dest.writeString(typename);
    dest.writeInt(id);
  }
}
