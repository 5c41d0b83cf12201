package com.melnetra.radio1077estrie;

// Referenced classes of package com.melnetra.radio1077estrie:
//            Audio119723, AudioItem

final class Audio119723$16 implements DataLoader.DataCallback
{

    Audio119723$16(Audio119723 audio119723, AudioItem audioitem)
    {
        this.this$0 = audio119723;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ExpandResult expandresult)
    {
        // Forwards the expansion result together with the item this callback was created for.
        Audio119723.access$3100(this.this$0, this.item, expandresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 are kept in lastMessage; every other code is ignored.
        switch (i)
        {
        case -3: 
        case -1:
			this.this$0.lastMessage = s;
            return;
        }
    }

    final Audio119723 this$0;
    final AudioItem item;
}
