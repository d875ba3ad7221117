/*
 * A plain data holder for a gift entry, with getters and setters for all thirteen fields and no
 * other logic. It implements Serializable, and none of its fields is transient, so Java
 * serialization writes every field.
 */
package com.ixtalor.sdk.data.model;

import java.io.Serializable;

/**
 * 通用礼包实体类
 */

public class GiftBean implements Serializable {
    /**
     * Field names keep their snake_case spelling, such as game_icon and gift_status, and the
     * accessors follow them (getGame_icon, setGift_status). Renaming a field changes these
     * accessor names as well.
     */
    private String content ;
    private String endtime ;
    private String game_icon ;
    /**
     * game_id, gift_status, id, num and status are ints and default to 0 until a setter runs; the
     * String fields default to null.
     */
    private int game_id ;
    private String game_name ;
    private int gift_status ;
    private int id  ;
    private String key;
    private String name ;
    private int num ;
    private String starttime ;
    private int status ;
    /**
     * Unlike the other fields, this one starts with a capital letter, so setInstructions assigns
     * it without this.
     */
    private String Instructions ;

    public String getContent() {
        return content;
    }

    public String getEndtime() {
        return endtime;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public int getGame_id() {
        return game_id;
    }

    public String getGame_name() {
        return game_name;
    }

    public int getGift_status() {
        return gift_status;
    }

    public int getId() {
        return id;
    }

    public String getInstructions() {
        return Instructions;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getNum() {
        return num;
    }

    public String getStarttime() {
        return starttime;
    }

    public int getStatus() {
        return status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public void setGame_icon(String game_icon) {
        this.game_icon = game_icon;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public void setGift_status(int gift_status) {
        this.gift_status = gift_status;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstructions(String instructions) {
        Instructions = instructions;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
