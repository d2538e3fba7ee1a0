package com.fenverio.message;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class EncryptControlProtos {

    public interface EncryptControlMessageOrBuilder extends MessageOrBuilder {
    }

    public static final class EncryptControlMessage extends GeneratedMessage implements EncryptControlMessageOrBuilder {
        public enum MsgType implements ProtocolMessageEnum {
            MSG_TYPE_ENCRYPT_PARAM(0, 1);

            public static final int MSG_TYPE_ENCRYPT_PARAM_VALUE = 1;
            private static Internal.EnumLiteMap<MsgType> internalValueMap;
            private static final MsgType[] VALUES;
            private final int index;
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            static {
                internalValueMap = new Internal.EnumLiteMap() {
                    public MsgType findValueByNumber(int number) {
                        return MsgType.valueOf(number);
                    }
                };
                VALUES = values();
            }

            public static MsgType valueOf(int value) {
                switch (value) {
                    case MSG_TYPE_ENCRYPT_PARAM_VALUE:
                        return MSG_TYPE_ENCRYPT_PARAM;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<MsgType> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return (Descriptors.EnumDescriptor) EncryptControlMessage.getDescriptor().getEnumTypes().get(0);
            }

            public static MsgType valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() == getDescriptor()) {
                    return VALUES[desc.getIndex()];
                }
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }

            private MsgType(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        public static final class EncryptParam extends GeneratedMessage implements EncryptParamOrBuilder {
            private static final EncryptParam defaultInstance = new EncryptParam(true);
            public static final int DATAMODE_FIELD_NUMBER = 2;
            public static final int OUTPUTMODE_FIELD_NUMBER = 3;
            public static final int PORT_FIELD_NUMBER = 1;
            private static final long serialVersionUID = 0;
            public static Parser<EncryptParam> PARSER;
            private int bitField0_;
            private Object datamode_;
            private final UnknownFieldSet unknownFields;
            private Object outputmode_;
            private Object port_;
            private byte memoizedIsInitialized;
            private int memoizedSerializedSize;

            static {
                PARSER = new AbstractParser<EncryptParam>() {
                    public EncryptParam parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                        return new EncryptParam(input, extensionRegistry);
                    }
                };
                defaultInstance.initFields();
            }

            private EncryptParam(GeneratedMessage.Builder<?> builder) {
                super(builder);
                this.memoizedIsInitialized = (byte) -1;
                this.memoizedSerializedSize = -1;
                this.unknownFields = builder.getUnknownFields();
            }

            private EncryptParam(boolean noInit) {
                this.memoizedIsInitialized = (byte) -1;
                this.memoizedSerializedSize = -1;
                this.unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static EncryptParam getDefaultInstance() {
                return defaultInstance;
            }

            public EncryptParam getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private EncryptParam(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this.memoizedIsInitialized = (byte) -1;
                this.memoizedSerializedSize = -1;
                initFields();
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.bitField0_ |= 1;
                                this.port_ = input.readBytes();
                                break;
                            case 18:
                                this.bitField0_ |= 2;
                                this.datamode_ = input.readBytes();
                                break;
                            case 26:
                                this.bitField0_ |= 4;
                                this.outputmode_ = input.readBytes();
                                break;
                            default:
                                if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return EncryptControlProtos.encryptParamDescriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return EncryptControlProtos.encryptParamAccessorTable.ensureFieldAccessorsInitialized(EncryptParam.class, EncryptParamBuilder.class);
            }

            public Parser<EncryptParam> getParserForType() {
                return PARSER;
            }

            public boolean hasPort() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getPort() {
                Object ref = this.port_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.port_ = s;
                }
                return s;
            }

            public ByteString getPortBytes() {
                Object ref = this.port_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.port_ = b;
                return b;
            }

            public boolean hasDatamode() {
                return (this.bitField0_ & 2) == 2;
            }

            public String getDatamode() {
                Object ref = this.datamode_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.datamode_ = s;
                }
                return s;
            }

            public ByteString getDatamodeBytes() {
                Object ref = this.datamode_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.datamode_ = b;
                return b;
            }

            public boolean hasOutputmode() {
                return (this.bitField0_ & 4) == 4;
            }

            public String getOutputmode() {
                Object ref = this.outputmode_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.outputmode_ = s;
                }
                return s;
            }

            public ByteString getOutputmodeBytes() {
                Object ref = this.outputmode_;
                if (!(ref instanceof String)) {
                    return (ByteString) ref;
                }
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.outputmode_ = b;
                return b;
            }

            private void initFields() {
                this.port_ = "";
                this.datamode_ = "";
                this.outputmode_ = "";
            }

            public final boolean isInitialized() {
                byte isInitialized = this.memoizedIsInitialized;
                if (isInitialized != (byte) -1) {
                    return isInitialized == (byte) 1;
                } else {
                    if (!hasPort()) {
                        this.memoizedIsInitialized = (byte) 0;
                        return false;
                    } else if (!hasDatamode()) {
                        this.memoizedIsInitialized = (byte) 0;
                        return false;
                    } else if (hasOutputmode()) {
                        this.memoizedIsInitialized = (byte) 1;
                        return true;
                    } else {
                        this.memoizedIsInitialized = (byte) 0;
                        return false;
                    }
                }
            }

            public void writeTo(CodedOutputStream output) throws IOException {
                getSerializedSize();
                if ((this.bitField0_ & 1) == 1) {
                    output.writeBytes(1, getPortBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    output.writeBytes(2, getDatamodeBytes());
                }
                if ((this.bitField0_ & 4) == 4) {
                    output.writeBytes(3, getOutputmodeBytes());
                }
                getUnknownFields().writeTo(output);
            }

            public int getSerializedSize() {
                int size = this.memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size = 0 + CodedOutputStream.computeBytesSize(1, getPortBytes());
                }
                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeBytesSize(2, getDatamodeBytes());
                }
                if ((this.bitField0_ & 4) == 4) {
                    size += CodedOutputStream.computeBytesSize(3, getOutputmodeBytes());
                }
                size += getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }

            protected Object writeReplace() throws ObjectStreamException {
                return super.writeReplace();
            }

            public static EncryptParam parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return (EncryptParam) PARSER.parseFrom(data);
            }

            public static EncryptParam parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (EncryptParam) PARSER.parseFrom(data, extensionRegistry);
            }

            public static EncryptParam parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return (EncryptParam) PARSER.parseFrom(data);
            }

            public static EncryptParam parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return (EncryptParam) PARSER.parseFrom(data, extensionRegistry);
            }

            public static EncryptParam parseFrom(InputStream input) throws IOException {
                return (EncryptParam) PARSER.parseFrom(input);
            }

            public static EncryptParam parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (EncryptParam) PARSER.parseFrom(input, extensionRegistry);
            }

            public static EncryptParam parseDelimitedFrom(InputStream input) throws IOException {
                return (EncryptParam) PARSER.parseDelimitedFrom(input);
            }

            public static EncryptParam parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (EncryptParam) PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static EncryptParam parseFrom(CodedInputStream input) throws IOException {
                return (EncryptParam) PARSER.parseFrom(input);
            }

            public static EncryptParam parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return (EncryptParam) PARSER.parseFrom(input, extensionRegistry);
            }

            public static EncryptParamBuilder newBuilder() {
                return EncryptParamBuilder.create();
            }

            public EncryptParamBuilder newBuilderForType() {
                return newBuilder();
            }

            public static EncryptParamBuilder newBuilder(EncryptParam prototype) {
                return newBuilder().mergeEncryptParam(prototype);
            }

            public EncryptParamBuilder toBuilder() {
                return newBuilder(this);
            }

            protected EncryptParamBuilder newBuilderForType(GeneratedMessage.BuilderParent parent) {
                return new EncryptParamBuilder(parent);
            }

            public static final class EncryptParamBuilder extends GeneratedMessage.Builder<EncryptParamBuilder> implements EncryptParamOrBuilder {
                private int bitField0_;
                private Object datamode_;
                private Object outputmode_;
                private Object port_;

                protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                    return EncryptControlProtos.encryptParamAccessorTable.ensureFieldAccessorsInitialized(EncryptParam.class, EncryptParamBuilder.class);
                }

                private EncryptParamBuilder() {
                    this.port_ = "";
                    this.datamode_ = "";
                    this.outputmode_ = "";
                    maybeForceBuilderInitialization();
                }

                private EncryptParamBuilder(GeneratedMessage.BuilderParent parent) {
                    super(parent);
                    this.port_ = "";
                    this.datamode_ = "";
                    this.outputmode_ = "";
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if (EncryptParam.alwaysUseFieldBuilders) {
                    }
                }

                private static EncryptParamBuilder create() {
                    return new EncryptParamBuilder();
                }

                public EncryptParamBuilder clear() {
                    super.clear();
                    this.port_ = "";
                    this.bitField0_ &= -2;
                    this.datamode_ = "";
                    this.bitField0_ &= -3;
                    this.outputmode_ = "";
                    this.bitField0_ &= -5;
                    return this;
                }

                public EncryptParamBuilder clone() {
                    return create().mergeEncryptParam(buildPartial());
                }

                public Descriptors.Descriptor getDescriptorForType() {
                    return EncryptControlProtos.encryptParamDescriptor;
                }

                public EncryptParam getDefaultInstanceForType() {
                    return EncryptParam.getDefaultInstance();
                }

                public EncryptParam build() {
                    EncryptParam result = buildPartial();
                    if (result.isInitialized()) {
                        return result;
                    }
                    throw newUninitializedMessageException(result);
                }

                public EncryptParam buildPartial() {
                    int from_bitField0_ = this.bitField0_;
                    int i = 0;
                    if ((this.bitField0_ & 1) == 1) {
                        i = 0 | 1;
                    }
                    EncryptParam result = new EncryptParam(this);
                    result.port_ = this.port_;
                    if ((from_bitField0_ & 2) == 2) {
                        i |= 2;
                    }
                    result.datamode_ = this.datamode_;
                    if ((from_bitField0_ & 4) == 4) {
                        i |= 4;
                    }
                    result.outputmode_ = this.outputmode_;
                    result.bitField0_ = i;
                    onBuilt();
                    return result;
                }

                public EncryptParamBuilder mergeFrom(Message other) {
                    if (other instanceof EncryptParam) {
                        return mergeEncryptParam((EncryptParam) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public EncryptParamBuilder mergeEncryptParam(EncryptParam other) {
                    if (other == EncryptParam.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasPort()) {
                        this.bitField0_ |= 1;
                        this.port_ = other.port_;
                        onChanged();
                    }
                    if (other.hasDatamode()) {
                        this.bitField0_ |= 2;
                        this.datamode_ = other.datamode_;
                        onChanged();
                    }
                    if (other.hasOutputmode()) {
                        this.bitField0_ |= 4;
                        this.outputmode_ = other.outputmode_;
                        onChanged();
                    }
                    mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                public final boolean isInitialized() {
                    if (!hasPort()) {
                        return false;
                    }
                    if (!hasDatamode()) {
                        return false;
                    }
                    if (hasOutputmode()) {
                        return true;
                    }
                    return false;
                }

                public EncryptParamBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    EncryptParam parsedMessage = null;
                    try {
                        parsedMessage = (EncryptParam) EncryptParam.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (EncryptParam) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        // merge whatever was read, also the partial message of a failed parse
                        if (parsedMessage != null) {
                            mergeEncryptParam(parsedMessage);
                        }
                    }
                    return this;
                }

                public boolean hasPort() {
                    return (this.bitField0_ & 1) == 1;
                }

                public boolean hasDatamode() {
                    return (this.bitField0_ & 2) == 2;
                }

                public boolean hasOutputmode() {
                    return (this.bitField0_ & 4) == 4;
                }
            }
        }

        public interface EncryptParamOrBuilder extends MessageOrBuilder {
        }

        public enum DataCacheMode implements ProtocolMessageEnum {
            DATACACHEMODE_TYPE_DIRECT(0, 1),
            DATACACHEMODE_TYPE_RINGFIFO(1, 2);

            public static final int DATACACHEMODE_TYPE_DIRECT_VALUE = 1;
            public static final int DATACACHEMODE_TYPE_RINGFIFO_VALUE = 2;
            private static Internal.EnumLiteMap<DataCacheMode> internalValueMap;
            private static final DataCacheMode[] VALUES;
            private final int index;
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            static {
                internalValueMap = new Internal.EnumLiteMap() {
                    public DataCacheMode findValueByNumber(int number) {
                        return DataCacheMode.valueOf(number);
                    }
                };
                VALUES = values();
            }

            public static DataCacheMode valueOf(int value) {
                switch (value) {
                    case DATACACHEMODE_TYPE_DIRECT_VALUE:
                        return DATACACHEMODE_TYPE_DIRECT;
                    case DATACACHEMODE_TYPE_RINGFIFO_VALUE:
                        return DATACACHEMODE_TYPE_RINGFIFO;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<DataCacheMode> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return (Descriptors.EnumDescriptor) EncryptControlMessage.getDescriptor().getEnumTypes().get(1);
            }

            public static DataCacheMode valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() == getDescriptor()) {
                    return VALUES[desc.getIndex()];
                }
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }

            private DataCacheMode(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        public enum OutPutMode implements ProtocolMessageEnum {
            OUTPUTMODE_TYPE_HTTP(0, 1),
            OUTPUTMODE_TYPE_RTSP(1, 2);

            public static final int OUTPUTMODE_TYPE_HTTP_VALUE = 1;
            public static final int OUTPUTMODE_TYPE_RTSP_VALUE = 2;
            private static Internal.EnumLiteMap<OutPutMode> internalValueMap;
            private static final OutPutMode[] VALUES;
            private final int index;
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            static {
                internalValueMap = new Internal.EnumLiteMap() {
                    public OutPutMode findValueByNumber(int number) {
                        return OutPutMode.valueOf(number);
                    }
                };
                VALUES = values();
            }

            public static OutPutMode valueOf(int value) {
                switch (value) {
                    case OUTPUTMODE_TYPE_HTTP_VALUE:
                        return OUTPUTMODE_TYPE_HTTP;
                    case OUTPUTMODE_TYPE_RTSP_VALUE:
                        return OUTPUTMODE_TYPE_RTSP;
                    default:
                        return null;
                }
            }

            public static Internal.EnumLiteMap<OutPutMode> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return (Descriptors.EnumDescriptor) EncryptControlMessage.getDescriptor().getEnumTypes().get(2);
            }

            public static OutPutMode valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() == getDescriptor()) {
                    return VALUES[desc.getIndex()];
                }
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }

            private OutPutMode(int index, int value) {
                this.index = index;
                this.value = value;
            }
        }

        private static final EncryptControlMessage defaultInstance = new EncryptControlMessage(true);
        public static final int ENCRYPTPARAM_FIELD_NUMBER = 2;
        public static final int TYPE_FIELD_NUMBER = 1;
        private static final long serialVersionUID = 0;
        public static Parser<EncryptControlMessage> PARSER;
        private int bitField0_;
        private EncryptParam encryptparam_;
        private final UnknownFieldSet unknownFields;
        private MsgType type_;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            PARSER = new AbstractParser<EncryptControlMessage>() {
                public EncryptControlMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new EncryptControlMessage(input, extensionRegistry);
                }
            };
            defaultInstance.initFields();
        }

        private EncryptControlMessage(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = builder.getUnknownFields();
        }

        private EncryptControlMessage(boolean noInit) {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static EncryptControlMessage getDefaultInstance() {
            return defaultInstance;
        }

        public EncryptControlMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private EncryptControlMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.memoizedIsInitialized = (byte) -1;
            this.memoizedSerializedSize = -1;
            initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        case 8:
                            int rawValue = input.readEnum();
                            MsgType value = MsgType.valueOf(rawValue);
                            if (value != null) {
                                this.bitField0_ |= 1;
                                this.type_ = value;
                                break;
                            } else {
                                unknownFields.mergeVarintField(1, rawValue);
                                break;
                            }
                        case 18:
                            EncryptParam.EncryptParamBuilder subBuilder = null;
                            if ((this.bitField0_ & 2) == 2) {
                                subBuilder = this.encryptparam_.toBuilder();
                            }
                            this.encryptparam_ = (EncryptParam) input.readMessage(EncryptParam.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeEncryptParam(this.encryptparam_);
                                this.encryptparam_ = subBuilder.buildPartial();
                            }
                            this.bitField0_ |= 2;
                            break;
                        default:
                            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return EncryptControlProtos.encryptControlMessageDescriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return EncryptControlProtos.encryptControlMessageAccessorTable.ensureFieldAccessorsInitialized(EncryptControlMessage.class, EncryptControlMessageBuilder.class);
        }

        public Parser<EncryptControlMessage> getParserForType() {
            return PARSER;
        }

        public boolean hasType() {
            return (this.bitField0_ & 1) == 1;
        }

        public MsgType getType() {
            return this.type_;
        }

        public boolean hasEncryptparam() {
            return (this.bitField0_ & 2) == 2;
        }

        public EncryptParam getEncryptparam() {
            return this.encryptparam_;
        }

        public EncryptParamOrBuilder getEncryptparamOrBuilder() {
            return this.encryptparam_;
        }

        private void initFields() {
            this.type_ = MsgType.MSG_TYPE_ENCRYPT_PARAM;
            this.encryptparam_ = EncryptParam.getDefaultInstance();
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != (byte) -1) {
                return isInitialized == (byte) 1;
            } else {
                if (!hasType()) {
                    this.memoizedIsInitialized = (byte) 0;
                    return false;
                } else if (!hasEncryptparam()) {
                    this.memoizedIsInitialized = (byte) 0;
                    return false;
                } else if (getEncryptparam().isInitialized()) {
                    this.memoizedIsInitialized = (byte) 1;
                    return true;
                } else {
                    this.memoizedIsInitialized = (byte) 0;
                    return false;
                }
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeEnum(1, this.type_.getNumber());
            }
            if ((this.bitField0_ & 2) == 2) {
                output.writeMessage(2, this.encryptparam_);
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
                size = 0 + CodedOutputStream.computeEnumSize(1, this.type_.getNumber());
            }
            if ((this.bitField0_ & 2) == 2) {
                size += CodedOutputStream.computeMessageSize(2, this.encryptparam_);
            }
            size += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static EncryptControlMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (EncryptControlMessage) PARSER.parseFrom(data);
        }

        public static EncryptControlMessage parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (EncryptControlMessage) PARSER.parseFrom(data, extensionRegistry);
        }

        public static EncryptControlMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (EncryptControlMessage) PARSER.parseFrom(data);
        }

        public static EncryptControlMessage parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (EncryptControlMessage) PARSER.parseFrom(data, extensionRegistry);
        }

        public static EncryptControlMessage parseFrom(InputStream input) throws IOException {
            return (EncryptControlMessage) PARSER.parseFrom(input);
        }

        public static EncryptControlMessage parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (EncryptControlMessage) PARSER.parseFrom(input, extensionRegistry);
        }

        public static EncryptControlMessage parseDelimitedFrom(InputStream input) throws IOException {
            return (EncryptControlMessage) PARSER.parseDelimitedFrom(input);
        }

        public static EncryptControlMessage parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (EncryptControlMessage) PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static EncryptControlMessage parseFrom(CodedInputStream input) throws IOException {
            return (EncryptControlMessage) PARSER.parseFrom(input);
        }

        public static EncryptControlMessage parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (EncryptControlMessage) PARSER.parseFrom(input, extensionRegistry);
        }

        public static EncryptControlMessageBuilder newBuilder() {
            return EncryptControlMessageBuilder.create();
        }

        public EncryptControlMessageBuilder newBuilderForType() {
            return newBuilder();
        }

        public static EncryptControlMessageBuilder newBuilder(EncryptControlMessage prototype) {
            return newBuilder().mergeFromControlMessage(prototype);
        }

        public EncryptControlMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        protected EncryptControlMessageBuilder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            return new EncryptControlMessageBuilder(parent);
        }

        public static final class EncryptControlMessageBuilder extends GeneratedMessage.Builder<EncryptControlMessageBuilder> implements EncryptControlMessageOrBuilder {
            private int bitField0_;
            private SingleFieldBuilder<EncryptParam, EncryptParam.EncryptParamBuilder, EncryptParamOrBuilder> encryptparamBuilder_;
            private EncryptParam encryptparam_;
            private MsgType type_;

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return EncryptControlProtos.encryptControlMessageAccessorTable.ensureFieldAccessorsInitialized(EncryptControlMessage.class, EncryptControlMessageBuilder.class);
            }

            private EncryptControlMessageBuilder() {
                this.type_ = MsgType.MSG_TYPE_ENCRYPT_PARAM;
                this.encryptparam_ = EncryptParam.getDefaultInstance();
                maybeForceBuilderInitialization();
            }

            private EncryptControlMessageBuilder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.type_ = MsgType.MSG_TYPE_ENCRYPT_PARAM;
                this.encryptparam_ = EncryptParam.getDefaultInstance();
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (EncryptControlMessage.alwaysUseFieldBuilders) {
                    getEncryptparamFieldBuilder();
                }
            }

            private static EncryptControlMessageBuilder create() {
                return new EncryptControlMessageBuilder();
            }

            public EncryptControlMessageBuilder clear() {
                super.clear();
                this.type_ = MsgType.MSG_TYPE_ENCRYPT_PARAM;
                this.bitField0_ &= -2;
                if (this.encryptparamBuilder_ == null) {
                    this.encryptparam_ = EncryptParam.getDefaultInstance();
                } else {
                    this.encryptparamBuilder_.clear();
                }
                this.bitField0_ &= -3;
                return this;
            }

            public EncryptControlMessageBuilder clone() {
                return create().mergeFromControlMessage(buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return EncryptControlProtos.encryptControlMessageDescriptor;
            }

            public EncryptControlMessage getDefaultInstanceForType() {
                return EncryptControlMessage.getDefaultInstance();
            }

            public EncryptControlMessage build() {
                EncryptControlMessage result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public EncryptControlMessage buildPartial() {
                int from_bitField0_ = this.bitField0_;
                int i = 0;
                if ((this.bitField0_ & 1) == 1) {
                    i = 0 | 1;
                }
                EncryptControlMessage result = new EncryptControlMessage(this);
                result.type_ = this.type_;
                if ((from_bitField0_ & 2) == 2) {
                    i |= 2;
                }
                if (this.encryptparamBuilder_ == null) {
                    result.encryptparam_ = this.encryptparam_;
                } else {
                    result.encryptparam_ = (EncryptParam) this.encryptparamBuilder_.build();
                }
                result.bitField0_ = i;
                onBuilt();
                return result;
            }

            public EncryptControlMessageBuilder mergeFrom(Message other) {
                if (other instanceof EncryptControlMessage) {
                    return mergeFromControlMessage((EncryptControlMessage) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public EncryptControlMessageBuilder mergeFromControlMessage(EncryptControlMessage other) {
                if (other == EncryptControlMessage.getDefaultInstance()) {
                    return this;
                }
                if (other.hasType()) {
                    setType(other.getType());
                }
                if (other.hasEncryptparam()) {
                    mergeEncryptparam(other.getEncryptparam());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                if (!hasType()) {
                    return false;
                }
                if (!hasEncryptparam()) {
                    return false;
                }
                if (getEncryptparam().isInitialized()) {
                    return true;
                }
                return false;
            }

            public EncryptControlMessageBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                EncryptControlMessage parsedMessage = null;
                try {
                    parsedMessage = (EncryptControlMessage) EncryptControlMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (EncryptControlMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // merge whatever was read, also the partial message of a failed parse
                    if (parsedMessage != null) {
                        mergeFromControlMessage(parsedMessage);
                    }
                }
                return this;
            }

            public boolean hasType() {
                return (this.bitField0_ & 1) == 1;
            }

            public EncryptControlMessageBuilder setType(MsgType value) {
                if (value != null) {
                    this.bitField0_ |= 1;
                    this.type_ = value;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasEncryptparam() {
                return (this.bitField0_ & 2) == 2;
            }

            public EncryptParam getEncryptparam() {
                if (this.encryptparamBuilder_ == null) {
                    return this.encryptparam_;
                }
                return (EncryptParam) this.encryptparamBuilder_.getMessage();
            }

            public EncryptControlMessageBuilder mergeEncryptparam(EncryptParam value) {
                if (this.encryptparamBuilder_ == null) {
                    if (!((this.bitField0_ & 2) != 2 || this.encryptparam_ == EncryptParam.getDefaultInstance())) {
                        this.encryptparam_ = EncryptParam.newBuilder(this.encryptparam_).mergeEncryptParam(value).buildPartial();
                        onChanged();
                        this.bitField0_ |= 2;
                        return this;
                    }
                    this.encryptparam_ = value;
                    onChanged();
                } else {
                    this.encryptparamBuilder_.mergeFrom(value);
                }
                this.bitField0_ |= 2;
                return this;
            }

            private SingleFieldBuilder<EncryptParam, EncryptParam.EncryptParamBuilder, EncryptParamOrBuilder> getEncryptparamFieldBuilder() {
                if (this.encryptparamBuilder_ == null) {
                    this.encryptparamBuilder_ = new SingleFieldBuilder<>(this.encryptparam_, getParentForChildren(), isClean());
                    this.encryptparam_ = null;
                }
                return this.encryptparamBuilder_;
            }
        }
    }

    private static Descriptors.Descriptor encryptControlMessageDescriptor;
    private static GeneratedMessage.FieldAccessorTable encryptControlMessageAccessorTable;
    private static Descriptors.Descriptor encryptParamDescriptor;
    private static GeneratedMessage.FieldAccessorTable encryptParamAccessorTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    static {
        String[] descriptorData = new String[]{"\n\u0015encrypt_control.proto\u0012\u000eEncryptControl\"\u009c\u0003\n\u0015EncryptControlMessage\u0012;\n\u0004type\u0018\u0001 \u0002(\u000e2-.EncryptControl.EncryptControlMessage.MsgType\u0012H\n\fencryptparam\u0018\u0002 \u0002(\u000b22.EncryptControl.EncryptControlMessage.EncryptParam\u001aB\n\fEncryptParam\u0012\f\n\u0004port\u0018\u0001 \u0002(\t\u0012\u0010\n\bdatamode\u0018\u0002 \u0002(\t\u0012\u0012\n\noutputmode\u0018\u0003 \u0002(\t\"%\n\u0007MsgType\u0012\u001a\n\u0016MSG_TYPE_ENCRYPT_PARAM\u0010\u0001\"O\n\rDataCacheMode\u0012\u001d\n\u0019DATACACHEMODE_TYPE_DIRECT\u0010\u0001\u0012\u001f\n\u001bDATACACHEMODE_TYPE_RINGFIFO\u0010\u0002\"@\n\nOutPutMode\u0012\u0018\n\u0014OUTPUTMODE_TYPE_HTTP\u0010\u0001\u0012\u0018\n\u0014OUTPUTMODE_TYPE_RTSP\u0010\u0002B'\n\u000fcom.ftr.messageB\u0014EncryptControlProtos"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                EncryptControlProtos.fileDescriptor = root;
                EncryptControlProtos.encryptControlMessageDescriptor = (Descriptors.Descriptor) EncryptControlProtos.getFileDescriptor().getMessageTypes().get(0);
                EncryptControlProtos.encryptControlMessageAccessorTable = new GeneratedMessage.FieldAccessorTable(EncryptControlProtos.encryptControlMessageDescriptor, new String[]{"Type", "Encryptparam"});
                EncryptControlProtos.encryptParamDescriptor = (Descriptors.Descriptor) EncryptControlProtos.encryptControlMessageDescriptor.getNestedTypes().get(0);
                EncryptControlProtos.encryptParamAccessorTable = new GeneratedMessage.FieldAccessorTable(EncryptControlProtos.encryptParamDescriptor, new String[]{"Port", "Datamode", "Outputmode"});
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }

    public static Descriptors.FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }
}
