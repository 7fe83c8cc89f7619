package com.parse;

/** Stand-in for the Parse SDK's callback of getInBackground. */
public interface GetCallback<T extends ParseObject>
{
    void done(T object, ParseException e);
}
