/*
 * A plain holder for order details, with getters and setters and no logic. It holds summary fields
 * and two lists of nested records: the goods in the order and its payment log entries. It and both
 * nested types implement Serializable, so a whole order, including its lists, can go through Java
 * serialization.
 */
package com.ixtalor.sdk.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单详情实体类
 */
public class OrderInfoBean  implements Serializable {
    private String createtime ;
    private String game_name ;
    private String nickname ;
    /**
     * The list is stored and returned as given, without a copy, so changes a caller makes through
     * the getter are seen by every holder of this object.
     */
    private List<OrderGoodsBean> order_goods ;
    /**
     * Serializing the order also serializes this list, so the list instance itself must be
     * serializable; its elements already are.
     */
    private List<OrderPayLogsBean> order_pay_logs ;
    private String orderamount ;
    private String ordernumber ;
    private String payamount ;
    private int status ;

    public String getCreatetime() {
        return createtime;
    }

    public String getGame_name() {
        return game_name;
    }

    public String getNickname() {
        return nickname;
    }

    public List<OrderGoodsBean> getOrder_goods() {
        return order_goods;
    }

    public List<OrderPayLogsBean> getOrder_pay_logs() {
        return order_pay_logs;
    }

    public String getOrderamount() {
        return orderamount;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getPayamount() {
        return payamount;
    }

    public int getStatus() {
        return status;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOrder_goods(List<OrderGoodsBean> order_goods) {
        this.order_goods = order_goods;
    }

    public void setOrder_pay_logs(List<OrderPayLogsBean> order_pay_logs) {
        this.order_pay_logs = order_pay_logs;
    }

    public void setOrderamount(String orderamount) {
        this.orderamount = orderamount;
    }

    public void setOrdernumber(String ordernumber) {
        this.ordernumber = ordernumber;
    }

    public void setPayamount(String payamount) {
        this.payamount = payamount;
    }

    public void setStatus(int status) {
        this.status = status;
    }



    /**
     * A static nested class so it can be created and serialized without an enclosing OrderInfoBean
     * instance.
     */
    public static class OrderGoodsBean  implements Serializable {
        private String details ;
        private String name ;

        public String getDetails() {
            return details;
        }

        public String getName() {
            return name;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    /**
     * Each entry's own status and amount are independent of the order-level status and amounts.
     */
    public static class OrderPayLogsBean  implements Serializable {
        private String amount ;
        private String createtime ;
        private String paycodename ;
        private String paynumber ;
        private int status ;

        public String getAmount() {
            return amount;
        }

        public String getCreatetime() {
            return createtime;
        }

        public String getPaycodename() {
            return paycodename;
        }

        public String getPaynumber() {
            return paynumber;
        }

        public int getStatus() {
            return status;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public void setPaycodename(String paycodename) {
            this.paycodename = paycodename;
        }

        public void setPaynumber(String paynumber) {
            this.paynumber = paynumber;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
