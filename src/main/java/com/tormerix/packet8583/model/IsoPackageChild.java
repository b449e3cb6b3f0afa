/*
 * Holds an ordered list of IsoField entries together with a string compress flag, and the object
 * is itself that list. Fields are looked up by case-insensitive id, counted when checked, and
 * printed one per line after the compress value. A fully independent copy is made by a Java
 * serialization round-trip, so every IsoField it holds must be serializable for deepClone to
 * succeed.
 */
package com.tormerix.packet8583.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class IsoPackageChild extends LinkedList<IsoField> implements
        Cloneable {

    public static final String COMPRESS = "compress";

    private static final long serialVersionUID = 2715585287358366066L;

    private String compress;


    /**
     * 获取域链表
     */
    public List<IsoField> getFields() {
        return this;
    }

    /**
     * 按标识查找域（不区分大小写）
     *
     * @param id 域唯一标识
     * @return 域，不存在返回null
     */
    public IsoField getIsoField(String id) {
        // 循环遍历所有域，找出所需的域
        for (IsoField field : this) {

            // The first match in list order wins, so any later field with the same id, whatever
            // its case, is never returned.
            if (field.getId().equalsIgnoreCase(id)) {
                return field;
            }

        }
        return null;
    }

    /**
     * @return compress为"true"时返回true，表示传递时压缩
     */
    public boolean ifCompress() {
        // Only the exact string "true" counts: "TRUE" or "yes" give false. Because equals is
        // called on the field, compress must have been set before this is called.
        return compress.equals("true");
    }

    /**
     * 返回一个深度克隆的IsoPackageChild<br/>
     * <b>注意：</b>
     * 因为java的clone是浅度克隆（拷贝），所以深度克隆方案由序列化实现
     */
    public IsoPackageChild deepClone() throws IOException,
            ClassNotFoundException {
        ByteArrayOutputStream bao = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;

        try {
            // 将对象写到流里
            bao = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bao);
            // Serializing this object writes the whole list, every field and the compress string,
            // so the copy read back shares no IsoField instances with this one.
            oos.writeObject(this);

            // 从流里读出来
            bis = new ByteArrayInputStream(bao.toByteArray());
            ois = new ObjectInputStream(bis);
            return (IsoPackageChild) ois.readObject();
        } finally {
            if (bao != null) {
                bao.close();
            }
            if (oos != null) {
                oos.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (ois != null) {
                ois.close();
            }
        }
    }


    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // 节点属性
        sb.append("[compress:" + this.compress + "]\n");

        // 所有处理域
        for (Iterator<IsoField> i = this.iterator(); i.hasNext(); ) {
            IsoField f = i.next();
            sb.append("[" + f.toString() + "]\n");
        }

        return sb.toString();
    }

    public String getCompress() {
        return compress;
    }

    public void setCompress(String compress) {
        this.compress = compress;
    }

    /**
     * @return 返回处理域个数
     */
    public int getCheckedSize() {
        // Counts only fields whose isChecked is true, so the result can be smaller than size(); an
        // empty list gives 0.
        int checkedSize = 0;
        for (IsoField field : this) {
            if (field.isChecked()) {
                checkedSize++;
            }
        }

        return checkedSize;
    }

}
