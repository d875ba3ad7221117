package com.ixtalor.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.core.channel.ChannelReader;

/**
 * Order data sent through a Parcel; the read and write orders must stay aligned field by field.
 */
public class OrderBody implements Parcelable {
    public static final Creator<OrderBody> CREATOR = new Creator<OrderBody>() {
        @Override
        public OrderBody createFromParcel(Parcel source) {
            return new OrderBody(source);
        }

        @Override
        public OrderBody[] newArray(int size) {
            return new OrderBody[size];
        }
    };
    /**
     * gameId, gameName, channelId and channelName are never assigned; their getters read
     * ChannelReader, so the parcel carries only the stored values.
     */
    private String gameId;
    private String gameName;
    private String channelId;
    private String channelName;
    private String productName;
    private String productDesc;
    private double productPrice;
    private String cpNumber;
    private String gameServerId;
    private String gameServerName;
    private String roleId;
    private String roleName;

    public OrderBody() {
    }

    protected OrderBody(Parcel in) {
        this.gameId = in.readString();
        this.gameName = in.readString();
        this.channelId = in.readString();
        this.channelName = in.readString();
        this.productName = in.readString();
        this.productDesc = in.readString();
        // The price is read as a double between the strings, in the same place it is written.
        this.productPrice = in.readDouble();
        this.cpNumber = in.readString();
        this.gameServerId = in.readString();
        this.gameServerName = in.readString();
        this.roleId = in.readString();
        this.roleName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取渠道ID
     *
     * @return 渠道ID
     */
    public String getChannelId() {
        // This reads the live channel, not the stored field, so the value follows the current
        // channel config.
        return ChannelReader.with().getChannel().getChannelId();
    }

    /**
     * 获取渠道标识
     *
     * @return 渠道标识
     */
    public String getChannelName() {
        return ChannelReader.with().getChannel().getChannelName();
    }

    /**
     * 获取CP商在CP内部的订单号
     *
     * @return 商家订单号
     */
    public String getCpNumber() {
        return cpNumber;
    }

    /**
     * 获取游戏ID
     *
     * @return 游戏ID
     */
    public String getGameId() {
        return ChannelReader.with().getChannel().getGameId();
    }

    /**
     * 获取游戏名称
     *
     * @return 游戏名称
     */
    public String getGameName() {
        return ChannelReader.with().getChannel().getGameName();
    }

    public String getGameServerId() {
        return gameServerId;
    }

    /**
     * 获取游戏服务器名称
     *
     * @return 游戏服务器名称
     */
    public String getGameServerName() {
        return gameServerName;
    }

    /**
     * 获取商品描述
     *
     * @return 商品描述
     */
    public String getProductDesc() {
        return productDesc;
    }

    /**
     * 获取商品名称
     *
     * @return 商品名称
     */
    public String getProductName() {
        return productName;
    }

    /**
     * 获取订单支付价格单位(元)
     *
     * @return 订单支付价格
     */
    public double getProductPrice() {
        return productPrice;
    }

    /**
     * 获取角色ID
     *
     * @return 角色ID
     */
    public String getRoleId() {
        return roleId;
    }

    /**
     * 获取角色姓名
     *
     * @return 角色名称
     */
    public String getRoleName() {
        return roleName;
    }

    public void setCpNumber(String cpNumber) {
        this.cpNumber = cpNumber;
    }

    /**
     * 设置游戏服务器id
     *
     * @param gameServerId 游戏服务器id
     */
    public void setGameServerId(String gameServerId) {
        this.gameServerId = gameServerId;
    }

    /**
     * 设置游戏服务器
     *
     * @param gameServerName 游戏服务器名称
     */
    public void setGameServerName(String gameServerName) {
        this.gameServerName = gameServerName;
    }

    /**
     * 设置商品描述
     */
    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    /**
     * 设置商品名称
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * 设置订单支付价格
     */
    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    /**
     * 设置角色ID
     */
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * 设置角色姓名
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.gameId);
        dest.writeString(this.gameName);
        dest.writeString(this.channelId);
        dest.writeString(this.channelName);
        dest.writeString(this.productName);
        dest.writeString(this.productDesc);
        dest.writeDouble(this.productPrice);
        dest.writeString(this.cpNumber);
        dest.writeString(this.gameServerId);
        dest.writeString(this.gameServerName);
        dest.writeString(this.roleId);
        dest.writeString(this.roleName);
    }
}
