/*
 * Play services task failure listener that ignores the collector it is given and does nothing on
 * failure.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnFailureListener;

public class TaskFailureListener implements OnFailureListener
{
    public TaskFailureListener(GoogleLocationCollector googleLocationCollector)
    {
    }

    @Override
    public void onFailure(Exception e)
    {
    }
}
