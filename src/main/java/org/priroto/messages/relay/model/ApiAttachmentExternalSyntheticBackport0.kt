package org.priroto.messages.relay.model
