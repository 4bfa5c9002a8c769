package com.melrilin.commandhelper;

class OverlayTest extends OverlayJobs {
    {
        // 1.18.2's instant send hands the command to the player and leaves chat open.
        instantSendClosesChat = false;
    }
}
