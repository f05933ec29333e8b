/*
 * Play services task success listener that ignores the collector it is given and does nothing on
 * success.
 */
package com.lorvivel.internal;

import com.google.android.gms.tasks.OnSuccessListener;

public class TaskSuccessListener implements OnSuccessListener<Void>
{
    public TaskSuccessListener(GoogleLocationCollector googleLocationCollector)
    {
    }

    @Override
    public void onSuccess(Void aVoid)
    {
    }
}
