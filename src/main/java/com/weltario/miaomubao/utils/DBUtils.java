/*
 * Maps plain Java objects to SQLite tables through reflection. Each declared field becomes a
 * column, and the table is named after the class's simple name. getCreateTableSQL and
 * getDropTableSQL build the table statements. getContentValues reads public getters into
 * ContentValues for writes, and getObjectFromCursor rebuilds an instance from a Cursor row through
 * public setters; both directions share the getSqlType and getJavaType mappings, which work from a
 * field's generic type string. invokeGetter instead hands each getter's value to the
 * GetterCallback held by the single shared instance, so setCallback must be called first, and
 * reflection failures are caught and printed rather than thrown.
 */
package com.weltario.miaomubao.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one instance exists, created eagerly and handed out by getInstance, so the callback field
 * below is shared by every caller.
 */
public class DBUtils {
    private static final DBUtils utils = new DBUtils();
    /**
     * Read only by gCallBack; it stays null until setCallback is called.
     */
    private DBUtils.GetterCallback callback;

    private DBUtils() {
    }

    public static synchronized DBUtils getInstance() {
        return utils;
    }

    @Deprecated
    public void setCallback(DBUtils.GetterCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes the text after the last dot of the binary class name, so com.example.User gives User
     * and a nested class keeps its $ form, such as Outer$Inner; with no package, lastIndexOf
     * returns -1 and the whole name is kept.
     */
    public String getTableName(Class cla) {
        String tableName = cla.getName();
        return tableName.substring(tableName.lastIndexOf(".") + 1, tableName.length());
    }

    public String getTableName(Object object) {
        Class<? extends Object> cla = object.getClass();
        return this.getTableName(cla);
    }

    /**
     * Lists every field declared by the class itself, private and static ones included, but none
     * inherited from a superclass.
     */
    public List<String> getFields(Class cla) {
        ArrayList fields = new ArrayList();
        Field[] field = cla.getDeclaredFields();
        Field[] fieldArray = field;
        int count = field.length;

        for(int i = 0; i < count; ++i) {
            Field f = fieldArray[i];
            fields.add(f.getName());
        }

        return fields;
    }

    public List<String> getFields(Object object) {
        Class<? extends Object> cla = object.getClass();
        return this.getFields(cla);
    }

    /**
     * Same field walk as getFields, with each field's generic type run through getSqlType instead
     * of taking its name.
     */
    public List<String> getFieldsType(Class cla) {
        ArrayList fields = new ArrayList();
        Field[] field = cla.getDeclaredFields();
        Field[] fieldArray = field;
        int count = field.length;

        for(int i = 0; i < count; ++i) {
            Field f = fieldArray[i];
            fields.add(this.getSqlType(f.getGenericType().toString()));
        }

        return fields;
    }

    public List<String> getFieldsType(Object object) {
        Class<? extends Object> cla = object.getClass();
        return this.getFieldsType(cla);
    }

    /**
     * Receives Type.toString() of a field: classes arrive as "class java.lang.Integer", which
     * equals Integer.class.toString(), and primitives as bare names like "int". Short, Long and
     * int all become integer, both Date types become varchar, and anything unmatched, such as a
     * generic List<String> field, falls through to text.
     */
    private String getSqlType(String javaType) {
        if(javaType.equals(String.class.toString())) {
            return "text";
        } else if(javaType.equals(Integer.class.toString())) {
            return "integer";
        } else if(javaType.equals(Double.class.toString())) {
            return "double";
        } else if(javaType.equals(Boolean.class.toString())) {
            return "bool";
        } else if(javaType.equals(Date.class.toString())) {
            return "varchar";
        } else if(javaType.equals(Short.class.toString())) {
            return "integer";
        } else if(javaType.equals(Long.class.toString())) {
            return "integer";
        } else if(javaType.equals(Float.class.toString())) {
            return "float";
        } else if(javaType.equals(java.sql.Date.class.toString())) {
            return "varchar";
        } else if(javaType.equals(Object.class.toString())) {
            return "text";
        } else if(javaType.equals("int")) {
            return "integer";
        } else if(javaType.equals("double")) {
            return "double";
        } else if(javaType.equals("boolean")) {
            return "bool";
        } else if(javaType.equals("short")) {
            return "integer";
        } else if(javaType.equals("long")) {
            return "integer";
        } else if(javaType.equals("float")) {
            return "float";
        } else if(javaType.equals("date")) {
            return "varchar";
        } else {
            return javaType.equals("string")?"text":"text";
        }
    }

    /**
     * Takes the same input form as getSqlType but yields the boxed Java name passed to the
     * callback and to setValues. Short and short widen to Integer, both Date types become String,
     * and unmatched types give Object; typeIsNumber tests against these names.
     */
    private String getJavaType(String javaType) {
        if(javaType.equals(String.class.toString())) {
            return "String";
        } else if(javaType.equals(Integer.class.toString())) {
            return "Integer";
        } else if(javaType.equals(Double.class.toString())) {
            return "Double";
        } else if(javaType.equals(Boolean.class.toString())) {
            return "Boolean";
        } else if(javaType.equals(Date.class.toString())) {
            return "String";
        } else if(javaType.equals(Short.class.toString())) {
            return "Integer";
        } else if(javaType.equals(Long.class.toString())) {
            return "Long";
        } else if(javaType.equals(Float.class.toString())) {
            return "Float";
        } else if(javaType.equals(java.sql.Date.class.toString())) {
            return "String";
        } else if(javaType.equals(Object.class.toString())) {
            return "Object";
        } else if(javaType.equals("int")) {
            return "Integer";
        } else if(javaType.equals("double")) {
            return "Double";
        } else if(javaType.equals("boolean")) {
            return "Boolean";
        } else if(javaType.equals("short")) {
            return "Integer";
        } else if(javaType.equals("long")) {
            return "Long";
        } else if(javaType.equals("float")) {
            return "Float";
        } else if(javaType.equals("date")) {
            return "String";
        } else {
            return javaType.equals("string")?"String":"Object";
        }
    }

    /**
     * Prepends an autoincrement _id key, then adds one column per declared field, static ones
     * included; for a class User with String name and int age this gives "create table if not
     * exists User(_id integer primary key autoincrement, name text, age integer)".
     */
    public String getCreateTableSQL(Class cla) {
        StringBuffer sb = new StringBuffer();
        sb.append("create table if not exists " + this.getTableName(cla) + "(_id integer primary key autoincrement");
        Field[] field = cla.getDeclaredFields();
        Field[] fieldArray = field;
        int count = field.length;

        for(int i = 0; i < count; ++i) {
            Field f = fieldArray[i];
            sb.append(", " + f.getName() + " " + this.getSqlType(f.getGenericType().toString()));
        }

        sb.append(")");
        return sb.toString();
    }

    public String getDropTableSQL(Class cla) {
        return "drop table if exists " + this.getTableName(cla);
    }

    /**
     * Calls every public method whose name starts with set, inherited ones included, passing the
     * same single value. A setter whose parameter type does not accept the value throws
     * IllegalArgumentException, which is printed and skipped. The result is true if at least one
     * call succeeded.
     */
    public boolean invokeSetters(Object object, Object value) {
        Method[] methods = object.getClass().getMethods();
        boolean handled = false;
        Method[] methodArray = methods;
        int count = methods.length;

        for(int i = 0; i < count; ++i) {
            Method method = methodArray[i];
            String methodName = method.getName();
            if(!methodName.startsWith("getClass") && methodName.startsWith("set")) {
                try {
                    method.invoke(object, new Object[]{value});
                    handled = true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return handled;
    }

    /**
     * Returns one single-entry map per public get or is method, with the key being the rest of the
     * name in lower case, so getUserName() gives {"username": value} and isActive() gives
     * {"active": value}. Any name starting with getClass is skipped, and a get method that needs
     * arguments fails, is printed and adds nothing.
     */
    public List<Map<String, Object>> invokeGetters(Object object) {
        ArrayList list = new ArrayList();
        Method[] methods = object.getClass().getMethods();
        Method[] methodArray = methods;
        int count = methods.length;

        int i;
        Method method;
        String methodName;
        HashMap map;
        for(i = 0; i < count; ++i) {
            method = methodArray[i];
            methodName = method.getName();
            if(!methodName.startsWith("getClass") && methodName.startsWith("get")) {
                map = new HashMap();

                try {
                    map.put(methodName.substring(3, methodName.length()).toLowerCase(), method.invoke(object, new Object[0]));
                    list.add(map);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            if(!methodName.startsWith("getClass") && methodName.startsWith("is")) {
                map = new HashMap();

                try {
                    map.put(methodName.substring(2, methodName.length()).toLowerCase(), method.invoke(object, new Object[0]));
                    list.add(map);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * For each declared field, scans all public methods for a matching getter and passes its value
     * to the callback through gCallBack, so setCallback must be called first.
     */
    public void invokeGetter(Object object) {
        Field[] field = object.getClass().getDeclaredFields();
        Method[] methods = object.getClass().getMethods();
        Field[] fieldArray = field;
        int fieldCount = field.length;

        for(int i = 0; i < fieldCount; ++i) {
            Field f = fieldArray[i];
            Method[] methodArray = methods;
            int methodCount = methods.length;

            for(int j = 0; j < methodCount; ++j) {
                Method m = methodArray[j];
                String name = m.getName();
                // The rest of the method name is lowercased and then compared case-sensitively, so
                // a field named username pairs with getUserName but a field named userName never
                // does.
                if(name.startsWith("get") && name.substring(3, name.length()).toLowerCase().equals(f.getName())) {
                    this.gCallBack(m, f, object);
                } else if(name.startsWith("is") && name.substring(2, name.length()).toLowerCase().equals(f.getName())) {
                    this.gCallBack(m, f, object);
                }
            }
        }

    }

    /**
     * Invokes the getter, logs the value under a tag built from the field name, then reports the
     * field name, its getJavaType name and the value to the callback.
     */
    private void gCallBack(Method m, Field f, Object object) {
        try {
            Object value = m.invoke(object, new Object[0]);
            // A null getter result makes value.toString() throw NullPointerException before the
            // callback runs, and it lands in the same catch as an unset callback.
            Log.d("------" + f.getName() + "-------", value.toString());
            this.callback.onGetterCallback(f.getName(), this.getJavaType(f.getGenericType().toString()), value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("DBUtils Error", "you maybe forget set GetterCallback before invokeGetter");
        }

    }

    /**
     * Matches the boxed names produced by getJavaType, so short fields count too because they map
     * to Integer; Boolean, String and Object return false.
     */
    public boolean typeIsNumber(String type) {
        return type.equals("Integer") || type.equals("Double") || type.equals("Float") || type.equals("Long");
    }

    /**
     * Fields are matched to getters by name ignoring case, so "userName" pairs with getUserName.
     * Null values are left out, so an insert leaves those columns unset.
     */
    public ContentValues getContentValues(Object object) {
        ContentValues values = new ContentValues();
        Field[] field = object.getClass().getDeclaredFields();
        Method[] methods = object.getClass().getMethods();
        Field[] fieldArray = field;
        int fieldCount = field.length;

        for(int i = 0; i < fieldCount; ++i) {
            Field f = fieldArray[i];
            Method[] methodArray = methods;
            int methodCount = methods.length;

            for(int j = 0; j < methodCount; ++j) {
                Method m = methodArray[j];
                String name = m.getName();

                try {
                    // Getters with the is prefix cover boolean fields, for example isActive for a
                    // field named active.
                    if(name.startsWith("get") && name.substring(3, name.length()).equalsIgnoreCase(f.getName())) {
                        Object value = m.invoke(object, new Object[0]);
                        if(value != null) {
                            this.setValues(values, f.getName(), this.getJavaType(f.getGenericType().toString()), value);
                        }
                    } else if(name.startsWith("is") && name.substring(2, name.length()).equalsIgnoreCase(f.getName())) {
                        Object value = m.invoke(object, new Object[0]);
                        if(value != null) {
                            this.setValues(values, f.getName(), this.getJavaType(f.getGenericType().toString()), value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e("DBUtils Error", "you maybe forget set GetterCallback before invokeGetter");
                }
            }
        }

        return values;
    }

    /**
     * Every value is stored as its toString text, so Integer 5 becomes "5" and a Boolean becomes
     * "true" or "false". A value whose text is empty is not put, so an insert leaves that column
     * unset.
     */
    private void setValues(ContentValues values, String name, String javaType, Object obj) {
        if(!TextUtils.isEmpty(obj.toString())) {
            values.put(name, obj.toString());
        }

    }

    /**
     * Needs a public no-argument constructor and a setter per declared non-static field taking the
     * boxed type, e.g. setCount(Integer); integer columns also accept a setter taking the field's
     * own type. A setter that is not found makes the catch end the loop. The object is still
     * returned, partly filled, or null if creation failed.
     */
    public Object getObjectFromCursor(Class cla, Cursor cursor) {
        // Stays null if newInstance fails, and that null is what gets returned.
        Object object = null;

        try {
            object = cla.newInstance();
            Field[] fields = cla.getDeclaredFields();
            Field[] fieldArray = fields;
            int count = fields.length;

            for(int i = 0; i < count; ++i) {
                Field field = fieldArray[i];
                // Static fields are skipped, so class constants need no setter.
                if(Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // getColumnIndex returns -1 when the cursor has no column with the field's name.
                int x = cursor.getColumnIndex(field.getName());
                String typeString = this.getSqlType(field.getGenericType().toString());
                String methodName = this.getSetMethodStr(field.getName());
                // String fields and any type that falls back to text, such as Object or generic
                // fields, need a setter taking String.
                if(typeString.equals("text")) {
                    Method method = cla.getMethod(methodName, new Class[]{String.class});
                    method.invoke(object, new Object[]{cursor.getString(x)});
                } else if(typeString.equals("integer")) {
                    // For an int field count this finds setCount(Integer) or else setCount(int);
                    // for a Long field it tries setX(Integer) and then setX(Long).
                    Method method = this.getIntegerSetter(cla, methodName, field);
                    // Setters taking Long or long read the full value with getLong; others use
                    // getInt.
                    Class<?> param = method.getParameterTypes()[0];
                    Object value = Integer.valueOf(cursor.getInt(x));
                    if(param == Long.class || param == long.class) {
                        value = Long.valueOf(cursor.getLong(x));
                    }
                    method.invoke(object, new Object[]{value});
                } else if(typeString.equals("double")) {
                    Method method = cla.getMethod(methodName, new Class[]{Double.class});
                    method.invoke(object, new Object[]{Double.valueOf(cursor.getDouble(x))});
                } else if(typeString.equals("bool")) {
                    Method method = cla.getMethod(methodName, new Class[]{Boolean.class});
                    // Booleans are stored by setValues as the text "true" or "false", so both that
                    // text and the integer 1 read back as true.
                    method.invoke(object, new Object[]{Boolean.valueOf(cursor.getInt(x) == 1 || "true".equals(cursor.getString(x)))});
                } else if(typeString.equals("varchar")) {
                    Method method = cla.getMethod(methodName, new Class[]{String.class});
                    method.invoke(object, new Object[]{cursor.getString(x)});
                } else if(typeString.equals("float")) {
                    Method method = cla.getMethod(methodName, new Class[]{Float.class});
                    method.invoke(object, new Object[]{Float.valueOf(cursor.getFloat(x))});
                } else {
                    Method method = cla.getMethod(methodName, new Class[]{String.class});
                    method.invoke(object, new Object[]{cursor.getString(x)});
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Prefers a setter taking Integer and falls back to one taking the field's declared type; if
     * neither exists, the second NoSuchMethodException reaches the caller.
     */
    private Method getIntegerSetter(Class cla, String methodName, Field field) throws NoSuchMethodException {
        try {
            return cla.getMethod(methodName, new Class[]{Integer.class});
        } catch (NoSuchMethodException e) {
            return cla.getMethod(methodName, new Class[]{field.getType()});
        }
    }

    /**
     * Upper-cases only the first character, so count gives setCount and userName gives
     * setUserName.
     */
    private String getSetMethodStr(String fieldName) {
        String firstChar = fieldName.substring(0, 1);
        String lastStr = fieldName.substring(1, fieldName.length());
        firstChar = firstChar.toUpperCase();
        return "set" + firstChar + lastStr;
    }

    /**
     * Receiver for invokeGetter results; only gCallBack calls it.
     */
    @Deprecated
    public interface GetterCallback {
        /**
         * name is the field name, type the boxed name from getJavaType, and value the getter
         * result.
         */
        void onGetterCallback(String name, String type, Object value);
    }
}
