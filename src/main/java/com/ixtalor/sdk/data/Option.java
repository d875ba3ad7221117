package com.ixtalor.sdk.data;

import com.ixtalor.core.db.annotation.Column;
import com.ixtalor.core.db.annotation.Table;
import com.ixtalor.core.util.FileHelper;
import com.ixtalor.core.util.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted as a table row keyed by gameId; isDebug has no column, so it is not stored.
 */
@Table(name = "option")
public class Option {
    @Column(isId = true, name = "id", autoGen = false)
    private final String gameId;
    @Column(name = "game_name")
    private final String gameName;
    @Column(name = "promote_id")
    private final String promoteId;
    @Column(name = "promote_account")
    private final String promoteAccount;
    @Column(name = "access_key")
    private final String accessKey;
    @Column(name = "ip_address")
    private final String ipAddress;
    private final boolean isDebug;

    public Option() {
        // Every field starts empty with debug on, so checkOptionParams rejects this object until
        // it is filled in.
        this("", "", "", "", "", "", true);
    }

    /**
     * 实例化Option
     *
     * @param builder 参数构造者
     */
    public Option(Builder builder) {
        this.promoteId = builder.promoteId;
        this.promoteAccount = builder.promoteAccount;
        this.gameId = builder.gameId;
        this.gameName = builder.gameName;
        this.accessKey = builder.accessKey;
        this.ipAddress = builder.ipAddress;
        this.isDebug = builder.isDebug;
    }

    public Option(String gameId, String gameName, String promoteId, String promoteAccount, String accessKey, String ipAddress, boolean isDebug) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.promoteId = promoteId;
        this.promoteAccount = promoteAccount;
        this.accessKey = accessKey;
        this.ipAddress = ipAddress;
        this.isDebug = isDebug;
    }

    /**
     * 检查Option参数是否正确
     *
     * @param option Option
     * @return Option
     */
    public static Option checkOptionParams(Option option) {
        // Spaces are stripped before the length check, so a value of only spaces counts as
        // missing; getters return "" for null, so null is reported the same way.
        if (option.getGameId().isEmpty() || option.getGameId().replaceAll(" +", "").length() <= 0) {
            // A NullPointerException is thrown on purpose to mark a missing required setting; the
            // first missing field wins.
            throw new NullPointerException("初始化SDK时缺少gameId值!");
        } else if (option.getGameName().isEmpty() || option.getGameName().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少gameName值!");
        } else if (option.getPromoteId().isEmpty() || option.getPromoteId().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少promoteId值!");
        } else if (option.getPromoteAccount().isEmpty() || option.getPromoteAccount().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少promoteAccount值!");
        } else if (option.getAccessKey().isEmpty() || option.getAccessKey().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少accessKey值!");
        } else if (option.getIpAddress().isEmpty() || option.getIpAddress().replaceAll(" +", "").length() <= 0) {
            throw new NullPointerException("初始化SDK时缺少ipAddress值!");
        } else {
            return option;
        }
    }

    /**
     * 通过assets文件夹下面的json配置文件生成Option
     *
     * @param fileName 配置文件名称
     * @return Option
     */
    public static Option fromJson(String fileName) {
        String content = FileHelper.getAssetsFileContent(fileName);
        // An absent or empty asset file fails fast, before any JSON parsing.
        if (content == null || TextHelper.isEmpty(content)) {
            throw new NullPointerException("缺少配置参数，请完善配置文件!");
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            // optString gives "" for a missing key, and every space is removed, even inside the
            // value; for example "my game" becomes "mygame".
            String promoteId = jsonObject.optString("promoteId").replaceAll(" +", "");
            String promoteAccount = jsonObject.optString("promoteAccount").replaceAll(" +", "");
            String gameId = jsonObject.optString("gameId").replaceAll(" +", "");
            String gameName = jsonObject.optString("gameName").replaceAll(" +", "");
            String accessKey = jsonObject.optString("accessKey").replaceAll(" +", "");
            String ipAddress = jsonObject.optString("ipAddress").replaceAll(" +", "");
            // A missing isDebug key reads as false here, unlike the no-argument constructor, which
            // uses true.
            boolean isDebug = jsonObject.optBoolean("isDebug");
            return newBuilder()
                    .setPromoteId(promoteId)
                    .setPromoteAccount(promoteAccount)
                    .setGameId(gameId)
                    .setGameName(gameName)
                    .setAccessKey(accessKey)
                    .setIpAddress(ipAddress)
                    .setDebug(isDebug).build();
        } catch (JSONException e) {
            // Malformed JSON returns null, which getOption turns into an exception.
            return null;
        }
    }

    public static Option getOption(String assetsFile) {
        if (TextHelper.isEmpty(assetsFile)) {
            throw new NullPointerException("缺少配置文件!");
        }
        // Only a ".json" suffix is accepted, and the match is case-sensitive.
        if (!assetsFile.endsWith(".json")) {
            throw new IllegalArgumentException("配置文件格式不正确!");
        }
        Option option = fromJson(assetsFile);
        if (option == null) {
            throw new NullPointerException("缺少配置参数，请完善配置文件!");
        }
        return checkOptionParams(option);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAccessKey() {
        if (TextHelper.isNotEmpty(accessKey)) {
            return accessKey;
        }
        return "";
    }

    public String getGameId() {
        if (TextHelper.isNotEmpty(gameId)) {
            return gameId;
        }
        return "";
    }

    public String getGameName() {
        if (TextHelper.isNotEmpty(gameName)) {
            return gameName;
        }
        return "";
    }

    public String getIpAddress() {
        if (TextHelper.isNotEmpty(ipAddress)) {
            return ipAddress;
        }
        return "";
    }

    public String getPromoteAccount() {
        if (TextHelper.isNotEmpty(promoteAccount)) {
            return promoteAccount;
        }
        return "";
    }

    public String getPromoteId() {
        if (TextHelper.isNotEmpty(promoteId)) {
            return promoteId;
        }
        return "";
    }

    public boolean isDebug() {
        return isDebug;
    }

    @Override
    public String toString() {
        return "{" +
                "gameId='" + gameId + '\'' +
                ", gameName='" + gameName + '\'' +
                ", promoteId='" + promoteId + '\'' +
                ", promoteAccount='" + promoteAccount + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", isDebug=" + isDebug +
                '}';
    }

    public static class Builder {
        private String accessKey;
        private String gameId;
        private String gameName;
        private String ipAddress;
        private boolean isDebug;
        private String promoteAccount;
        private String promoteId;

        public Option build() {
            return new Option(this);
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Builder setGameId(String gameId) {
            this.gameId = gameId;
            return this;
        }

        public Builder setGameName(String gameName) {
            this.gameName = gameName;
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder setPromoteAccount(String promoteAccount) {
            this.promoteAccount = promoteAccount;
            return this;
        }

        public Builder setPromoteId(String promoteId) {
            this.promoteId = promoteId;
            return this;
        }

    }

    public interface OnOptionSaveCallback {
        void onFailure(String message);

        void onSuccess(Option option);
    }
}
